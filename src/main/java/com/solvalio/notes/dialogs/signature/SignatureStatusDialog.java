/*
 * Shows the result of validating a signature field. A text block gives the validity message,
 * signer, date, reason and location. A button opens a CertificateDialog on the validator's
 * certificates. A title icon is drawn from the same validity: a green check mark when all checks
 * passed, a red cross when the signature is not valid, and a blue question mark otherwise.
 */
package com.solvalio.notes.dialogs.signature;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvalio.android.resources.ResourceStrings;
import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.pdf.form.fields.SignatureFormField;
import com.solvalio.viewer.render.ViewerUtils;

import java.text.DateFormat;

public class SignatureStatusDialog extends Dialog {

	/**
	 * Draws the title icon by hand. Line and text positions are fixed pixel values within about 50
	 * by 50, while stroke width and text size scale with screen density. setAlpha and
	 * setColorFilter are ignored.
	 */
	private class SignatureIconDrawable extends Drawable {

		private float density = 1.0f;
		private Paint paint;
		private SignatureValidity validity;

		public SignatureIconDrawable(SignatureValidity validity) {
			
			density = getContext().getResources().getDisplayMetrics().density;
			
			this.validity = validity;

			paint = new Paint();
			// The checks run in this order, here and in draw, so a validity that reports both all
			// valid and not valid is drawn as valid.
			if (validity.isAllValid()) {
				paint.setColor(Color.rgb(0, 255, 0));
				paint.setStrokeWidth(3 * density);
			} else if (validity.isNotValid()) {
				paint.setColor(Color.rgb(255, 0, 0));
				paint.setStrokeWidth(3 * density);
			} else {
				paint.setColor(Color.rgb(0, 0, 255));
				paint.setTextSize(25 * density);
				paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
				paint.setAntiAlias(true);
				paint.setSubpixelText(true);
			}
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public void draw(Canvas canvas) {
			if (validity.isAllValid()) {
				canvas.drawLine(0, 30, 18, 41, paint);
				canvas.drawLine(18, 41, 50, 6, paint);
			} else if (validity.isNotValid()) {
				paint.setColor(Color.rgb(255, 0, 0));
				canvas.drawLine(0, 0, 50, 50, paint);
				canvas.drawLine(0, 50, 50, 0, paint);
			} else {
				Rect bounds = new Rect();
				// The glyph is measured so its baseline sits at its own height plus 2, which
				// places the top of the question mark near the top edge.
				paint.getTextBounds("?", 0, 1, bounds);

				// The glyph is filled and then outlined in the same blue, which thickens it. The
				// outline pass leaves the paint in stroke style, so the style is set back to fill
				// on every draw.
				paint.setStyle(Paint.Style.FILL);
				canvas.drawText("?", 1, bounds.height() + 2, paint);

				paint.setColor(Color.BLUE);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawText("?", 1, bounds.height() + 2, paint);
			}
		}

		@Override
		public int getOpacity() {
			// 0 is PixelFormat.UNKNOWN.
			return 0;
		}
	}

	public SignatureStatusDialog(Context context, final SignatureFormField signatureField) {
		super(context);

		setCanceledOnTouchOutside(true);

		// the icon set with setFeatureDrawable requires Window.FEATURE_LEFT_ICON
		requestWindowFeature(Window.FEATURE_LEFT_ICON);

		setTitle(ResourceStrings.getString("SignatureValidationStatus"));

		// set layout for dialog
		setContentView(buildContentView(signatureField));

		setFeatureDrawable(Window.FEATURE_LEFT_ICON, new SignatureIconDrawable(signatureField.getSignatureValidity()));
	}

	/**
	 * Builds one text block: the validity text, a blank line, then one "label:<tab>value" line per
	 * field. The date uses a medium date and a long time, and reason and location pass through
	 * formatOrNotAvailable.
	 */
	private TextView buildDetailsView(SignatureFormField signatureField) {
		int pad = ViewerUtils.dpToPixels(5, getContext());
		
		StringBuffer details = new StringBuffer(signatureField.getSignatureValidity().getValidityText());
		details.append("\n\n");
		details.append(ResourceStrings.getString("Signer") + ":" + "\t" + signatureField.getSignName() + "\n");
		if (signatureField.getSignDateTime() != null)
		{
			details.append(ResourceStrings.getString("Date") + ":" + "\t" + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG).format(signatureField.getSignDateTime()) + "\n");
		}
		else
		{
			details.append(new StringBuilder(String.valueOf(ResourceStrings.getString("Date"))).append(":\t\t").append("tnull").append("\n").toString());
		}
		details.append(ResourceStrings.getString("Reason") + ":" + "\t" + formatOrNotAvailable(signatureField.getSignReason()) + "\n");
		details.append(ResourceStrings.getString("Location") + ":" + "\t" + formatOrNotAvailable(signatureField.getSignLocation()));

		TextView view = new TextView(getContext());
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		view.setPadding(pad, pad, pad, pad);
		view.setText(details.toString());
		view.setTextColor(Color.LTGRAY);

		return view;
	}

	/**
	 * Replaces null with the localized not-available text in angle brackets. An empty string is
	 * returned as it is.
	 */
	private String formatOrNotAvailable(String str) {
		if (str == null)
			return "<" + ResourceStrings.getString("NotAvailable") + ">";

		return str;
	}

	private View buildContentView(final SignatureFormField signatureField) {

		Button btnDetails = new Button(getContext());
		btnDetails.setText(ResourceStrings.getString("CertificateDetails"));
		btnDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The certificates are fetched on each click, and each click builds a new
				// CertificateDialog.
				new CertificateDialog(getContext(), signatureField.getValidator().getCertificates()).show();
			}
		});

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, ViewerUtils.dpToPixels(5, getContext()), 0, 0);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		btnDetails.setLayoutParams(lp);

		LinearLayout view = new LinearLayout(getContext());
		LinearLayout.LayoutParams viewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 17.0f);
		view.setLayoutParams(viewLayout);
		view.setOrientation(LinearLayout.VERTICAL);
		view.addView(buildDetailsView(signatureField));
		view.addView(btnDetails);

		return view;
	}

}
