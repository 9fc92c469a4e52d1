/*
 * Asks for the path of a PKCS#12 key file, a key alias and a password, then signs a field through
 * the host. The input views are created lazily by their getters and reused, so buildLayout and
 * onClick work on the same instances. Pressing OK loads the key store from the file. On success,
 * the dialog is dismissed and the store, the trimmed alias and the password go to the host's
 * signAndSaveAs. Cancelling clears all three fields.
 */
package com.solvalio.notes.dialogs.signature;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.resources.ResourceStrings;
import com.solvalio.notes.host.DocumentHost;
import com.solvalio.viewer.render.ViewerUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

public class PkcsLoginDialog extends Dialog implements View.OnClickListener {

	private EditText etPath, etAlias, etPassword;
	/**
	 * Replaced on every OK press, and passed on only after it has loaded without error.
	 */
	private KeyStore keyStore;
	private DocumentHost host;
	private SignatureField signatureField;
	private Button okButton;

	/**
	 * Asks for the PKCS#12 file, alias and password that sign the field.
	 */
	public PkcsLoginDialog(Context context, DocumentHost host, SignatureField signatureField) {
		super(context);
		this.host = host;
		this.signatureField = signatureField;
		setCanceledOnTouchOutside(true);

		// Must come before setContentView, because the window takes feature requests only before
		// its content is set.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		setContentView(buildLayout());

		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				etPath.setText("");
				etAlias.setText("");
				etPassword.setText("");
			}
		});
	}

	/**
	 * Created once and reused, because onClick recognizes the OK press by comparing the clicked
	 * view with this same instance.
	 */
	private Button getOkButton() {
		
		if (okButton == null) {
			okButton = new Button(getContext());
			okButton.setText(android.R.string.ok);
			okButton.setOnClickListener(this);
		}

		return okButton;
	}

	/**
	 * Stacks label and field pairs vertically with 5 dp padding, and gives the later labels and
	 * the button a 5 dp top margin. The form sits inside a ScrollView so it can scroll in a short
	 * window. The path field is 150 dp wide and the alias and password fields 100 dp, converted to
	 * pixels.
	 */
	private View buildLayout() {
		int padInDp = 5;
		int padInPx = ViewerUtils.dpToPixels(padInDp, getContext());
		
		int widthInDp = 150;
		int widthInPx = ViewerUtils.dpToPixels(widthInDp, getContext());
		
		int buttonWidthInDp = ViewerUtils.maxIconDp;
		int buttonWidthInPx = ViewerUtils.dpToPixels(buttonWidthInDp, getContext());
		
		int fieldWidthInDp = 100;
		int fieldWidthInPx = ViewerUtils.dpToPixels(fieldWidthInDp, getContext());

		LinearLayout view = new LinearLayout(getContext());
		view.setOrientation(LinearLayout.VERTICAL);
		view.setPadding(padInPx, padInPx, padInPx, padInPx);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		TextView tvPath = new TextView(getContext());
		tvPath.setLayoutParams(lp);
		tvPath.setText(ResourceStrings.getString("p12path"));
		tvPath.setTextColor(Color.LTGRAY);
		view.addView(tvPath);

		lp = new LinearLayout.LayoutParams(widthInPx, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1.0f;
		getEtPath().setLayoutParams(lp);
		view.addView(getEtPath());

		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, padInPx, 0, 0);

		TextView tvAlias = new TextView(getContext());
		tvAlias.setLayoutParams(lp);
		tvAlias.setText(ResourceStrings.getString("alias"));
		tvAlias.setTextColor(Color.LTGRAY);
		view.addView(tvAlias);

		lp = new LinearLayout.LayoutParams(fieldWidthInPx, LinearLayout.LayoutParams.WRAP_CONTENT);
		getEtAlias().setLayoutParams(lp);
		view.addView(getEtAlias());

		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, padInPx, 0, 0);

		TextView tvPassword = new TextView(getContext());
		tvPassword.setLayoutParams(lp);
		tvPassword.setText(ResourceStrings.getString("Password"));
		tvPassword.setTextColor(Color.LTGRAY);
		view.addView(tvPassword);

		lp = new LinearLayout.LayoutParams(fieldWidthInPx, LinearLayout.LayoutParams.WRAP_CONTENT);
		getEtPassword().setLayoutParams(lp);
		view.addView(getEtPassword());

		lp = new LinearLayout.LayoutParams(buttonWidthInPx, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		lp.setMargins(0, padInPx, 0, 0);
		getOkButton().setLayoutParams(lp);

		view.addView(getOkButton());

		ScrollView scrollView = new ScrollView(getContext());
		scrollView.addView(view);
		return scrollView;
	}

	public EditText getEtAlias() {
		if(etAlias == null)
		{
			etAlias = new EditText(getContext());
			etAlias.setSingleLine();
		}
		return etAlias;
	}

	public EditText getEtPassword() {
		if(etPassword == null)
		{
			etPassword = new EditText(getContext());
			// The password input type together with the transformation method masks the typed
			// characters.
			etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			etPassword.setTransformationMethod(new PasswordTransformationMethod());
		}
		return etPassword;
	}

	public EditText getEtPath() {
		if(etPath == null)
		{
			etPath = new EditText(getContext());
			etPath.setSingleLine();
		}
		return etPath;
	}

	/**
	 * OK: loads the key store; the host signs the field with it. A file that cannot be read, or a wrong password, is told
	 * and the dialog stays.
	 */
	@Override
	public void onClick(View v) {
		if (v == getOkButton()) {
			// The password is used untrimmed, unlike the path and alias, so spaces in it are kept.
			char[] password = getEtPassword().getText().toString().toCharArray();
			try {
				keyStore = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
				// Closing in the finally block releases the file even when load fails, for example
				// on a wrong password.
				InputStream in = new FileInputStream(getEtPath().getText().toString().trim());
				try {
					keyStore.load(in, password);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				ViewerUtils.showErrorToast(host.getActivity(), e);
				return;
			}
			// Reached only after a successful load. The same password array that opened the store
			// is passed on with the store and alias.
			this.dismiss();
			host.signAndSaveAs(signatureField, new SigningInformation(keyStore, getEtAlias().getText().toString().trim(), password));
		}
	}

}
