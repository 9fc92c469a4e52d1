/*
 * Tests the viewer's handling of PDF signatures using a key pair and self-signed certificate made
 * by the test, with signed one-page PDFs built in memory. The first setup creates the key pair and
 * certificate and keeps them in static fields, and every test gets a fresh activity and viewer.
 * Helpers build a file for a given subfilter, write its /ByteRange and sign those bytes, then load
 * it through open(), which waits for the handler's document to change. The tests check validity
 * and tampering for each subfilter, the status and certificate dialogs opened by a tap, and
 * signing from the notes toolbar into an incremental copy. They also cover certificate export
 * through FDF and XFDF, and the password field's input type.
 */
package com.solvalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.pdf.form.fields.AcroFormImpl;
import com.solvalio.android.pdf.form.fields.SignatureFormField;
import com.solvalio.android.pdf.path.RenderSupport;
import com.solvalio.android.pdf.signature.X509SignatureValidator;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.resources.ResourceStrings;
import com.solvalio.notes.dialogs.signature.CertificateDialog;
import com.solvalio.notes.dialogs.signature.PkcsLoginDialog;
import com.solvalio.notes.views.ToolbarNotes;
import com.solvalio.notes.dialogs.signature.SignatureStatusDialog;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.ViewerTestSupport;
import com.solvalio.viewer.layout.ViewHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Signatures: a signed PDF opened in the viewer has each signature checked over its /ByteRange. The test makes its own
 * key and self-signed certificate, and its signed PDFs: one page 200 x 300 whose signature field stands at
 * [20 200 120 260].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignaturesTest {
	/**
	 * Static so later tests reuse the pair made by the first setup. sign(), cms() and the PKCS12
	 * store all sign with this key, and the assertions compare against this certificate.
	 */
	static KeyPair keys;
	static X509Certificate cert;
	Activity activity;
	QPDFViewerView viewer;
	ViewHandler handler;

	@Before
	public void makeKeyAndViewer() throws Exception {
		// The null check limits generation to the first setup in the JVM. After that, keys and
		// cert stay fixed for every later test.
		if (keys == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keys = generator.generateKeyPair();
			X500Name name = new X500Name("CN=Test Signer, O=Solvalio, C=SE");
			long now = System.currentTimeMillis();
			// Subject and issuer are the same name and the certificate is signed with its own key,
			// so it is self-signed. It is valid from one day before now to 365 days after. The
			// serial 4711 is 0x1267, which is why the certificate dialog test expects "1267".
			cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(4711),
					new Date(now - 86400000L), new Date(now + 365 * 86400000L), name, keys.getPublic())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		}
		// Each test gets its own activity and viewer, so dialogs and documents do not carry over
		// between tests.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		viewer = new QPDFViewerView(activity);
		viewer.setActivity(activity);
		activity.setContentView(viewer);
		handler = viewer.getViewHandler();
		// Lets queued main-thread work such as layout run before the tests read the handler, for
		// example getScale().
		ViewerTestSupport.idle();
	}

	/**
	 * BigInteger(1, data) reads the bytes as unsigned, and the zero-padded width of two digits per
	 * byte keeps leading zero bytes. For example, {0x00, 0x0A} formats with "%04X" to "000A".
	 * Digits are uppercase.
	 */
	static String hex(byte[] data) {
		return String.format("%0" + 2 * data.length + "X", new BigInteger(1, data));
	}

	/** A CMS signature of data with the test's key; encapsulated carries data in it. */
	static byte[] cms(byte[] data, boolean encapsulated) throws Exception {
		// The signer info uses SHA256withRSA with the static key and certificate. addCertificates
		// then embeds the certificate in the CMS, where the validator finds it.
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()), cert));
		generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		// With encapsulated false the content is left out (detached), and the verifier must supply
		// the signed bytes itself.
		return generator.generate(new CMSProcessableByteArray(data), encapsulated).getEncoded();
	}

	/** The /Contents of a signature of this subfilter over the signed bytes. */
	static byte[] sign(String subFilter, byte[] signed) throws Exception {
		// For adbe.pkcs7.sha1 the CMS carries the 20-byte SHA-1 digest of the signed bytes as
		// encapsulated content, not the bytes themselves.
		if (subFilter.equals("adbe.pkcs7.sha1")) {
			return cms(MessageDigest.getInstance("SHA-1").digest(signed), true);
		} else if (subFilter.equals("adbe.x509.rsa_sha1")) {
			Signature rsa = Signature.getInstance("SHA1withRSA");
			rsa.initSign(keys.getPrivate());
			rsa.update(signed);
			return new DEROctetString(rsa.sign()).getEncoded();
		}
		// Every other subfilter, including adbe.pkcs7.detached and ETSI.CAdES.detached, gets a
		// detached CMS over the signed bytes.
		return cms(signed, false);
	}

	/**
	 * A one-page PDF whose signature field is signed with this subfilter: /Contents is made with room to spare, then the
	 * /ByteRange around it is written in and the bytes of that range are signed.
	 */
	static byte[] signedPdf(String subFilter) throws Exception {
		// References in these strings treat the array entries as objects 1 0 to 5 0 in order. The
		// /ByteRange placeholders are ten digits wide so the real offsets can be written over them
		// without shifting any byte. The 8192 zeros in /Contents leave room for a signature of up
		// to 4096 bytes.
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R] /SigFlags 3 >> >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 200 300] >>",
				"<< /Type /Page /Parent 2 0 R /Annots [4 0 R] >>",
				"<< /Type /Annot /Subtype /Widget /FT /Sig /T (Signature1) /Rect [20 200 120 260] /F 4 /P 3 0 R /V 5 0 R >>",
				"<< /Type /Sig /Filter /Adobe.PPKLite /SubFilter /" + subFilter
						+ (subFilter.startsWith("adbe.x509") ? " /Cert <" + hex(cert.getEncoded()) + ">" : "")
						+ " /Name (Test Signer) /M (D:20260102030405Z) /Reason (Approval) /Location (Test Lab)"
						+ " /ByteRange [0 0000000000 0000000000 0000000000] /Contents <" + "0".repeat(8192) + "> >>" };
		byte[] pdf = RenderSupport.buildPdf(objects, "<< /Size 6 /Root 1 0 R >>");
		String text = new String(pdf, StandardCharsets.ISO_8859_1);
		// "/Contents " is 10 characters, so a is the offset of '<', and b is one past the matching
		// '>'. For example, if "/Contents <" starts at 500, then a = 510, the zeros run from 511
		// to 8702, '>' is at 8703 and b = 8704.
		int a = text.indexOf("/Contents <") + 10, b = text.indexOf('>', a) + 1;
		// The first range is [0, a) and the second runs from b to the end. Each %010d fills a
		// ten-digit slot exactly, so the 34-character text matches the placeholder's length.
		byte[] range = String.format("0 %010d %010d %010d", a, b, pdf.length - b).getBytes(StandardCharsets.ISO_8859_1);
		// "/ByteRange [" is 12 characters long, so the copy starts on the placeholder's first '0'.
		System.arraycopy(range, 0, pdf, text.indexOf("/ByteRange [") + 12, range.length);
		// The signed bytes are gathered only after the real /ByteRange is written, so the range
		// values are covered by the signature. The bytes from '<' to '>' are left out.
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		signed.write(pdf, 0, a);
		signed.write(pdf, b, pdf.length - b);
		// The hex is copied just after '<'. Any zeros left before '>' remain as padding. The
		// signature's hex must not exceed 8192 digits, or it would run over the closing '>'.
		byte[] contents = hex(sign(subFilter, signed.toByteArray())).getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(contents, 0, pdf, a + 1, contents.length);
		return pdf;
	}

	/** Opens the file in the viewer; its signature field. */
	SignatureFormField open(byte[] pdf) throws Exception {
		// The previous document is captured so that the wait can detect the replacement, because
		// loadDocument returns before loading finishes. The method assumes the signature field is
		// the first one in the form.
		PDFDocument before = handler.getDocument();
		viewer.loadDocument(ViewerTestSupport.file(pdf));
		ViewerTestSupport.waitFor(() -> handler.getDocument() != before);
		ViewerTestSupport.idle();
		return (SignatureFormField) handler.getDocument().getAcroForm().getSignatureFields().get(0);
	}

	@Test
	public void validatesEachSignatureOverItsByteRange() throws Exception {
		// Each of these subfilters must validate when intact and fail once a signed byte changes.
		for (String subFilter : new String[] { "adbe.pkcs7.detached", "adbe.pkcs7.sha1", "adbe.x509.rsa_sha1" }) {
			SignatureFormField field = open(signedPdf(subFilter));
			SignatureValidity validity = field.getSignatureValidity();
			assertTrue(subFilter, field.hasBeenSigned());
			assertTrue(subFilter, validity.isAllValid());
			assertEquals(ResourceStrings.getString("signaturevalid"), validity.getValidityText());
			// self-signed: no trusted certificate stands behind it
			assertFalse(subFilter, validity.isTrustedChain());
			assertTrue(subFilter, field.hasUntrustedChain());
			// The validator's first certificate must be byte-for-byte the generated one. For
			// adbe.x509 it comes from /Cert, for the others from the CMS.
			assertArrayEquals(cert.getEncoded(), field.getValidator().getCertificates()[0].getEncoded());
			assertEquals("Test Signer", field.getSignName());

			// one byte changed inside a signed range
			byte[] changed = signedPdf(subFilter);
			String text = new String(changed, StandardCharsets.ISO_8859_1);
			// "(Approval)" + 8 is the 'l', so the text becomes "(Approvak)". It lies before
			// /Contents, inside the first signed range, and the length does not change, so the
			// offsets stay right and only the digest differs.
			changed[text.indexOf("(Approval)") + 8] = 'k';
			validity = open(changed).getSignatureValidity();
			assertTrue(subFilter, validity.isNotValid());
			assertFalse(subFilter, validity.isAllValid());
			assertEquals(ResourceStrings.getString("signaturenotvalid"), validity.getValidityText());
		}

		// Signed by sign()'s detached-CMS fallback, yet expected to be reported as unknown rather
		// than valid or not valid.
		validity(open(signedPdf("ETSI.CAdES.detached")).getSignatureValidity());

		// adbe.x509.rsa_sha1 without /Cert: not valid
		X509SignatureValidator noCert = new X509SignatureValidator(null, sign("adbe.x509.rsa_sha1", new byte[1]), null);
		noCert.finish();
		assertTrue(noCert.getValidity().isNotValid());
	}

	/** A signature the code does not know: neither valid nor not valid. */
	static void validity(SignatureValidity unknown) {
		assertFalse(unknown.isAllValid());
		assertFalse(unknown.isNotValid());
		assertEquals(ResourceStrings.getString("signatureunknown"), unknown.getValidityText());
	}

	/** The texts and the buttons shown under a view. */
	static void collect(View view, List<String> texts, List<Button> buttons) {
		if (view instanceof Button) {
			buttons.add((Button) view);
		} else if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), texts, buttons);
		}
	}

	@Test
	public void tapOnSignedFieldShowsStatusThenCertificate() throws Exception {
		SignatureFormField field = open(signedPdf("adbe.pkcs7.detached"));
		// the field's middle, (70, 70) on the page as shown
		float x = 70 * handler.getScale(), y = 70 * handler.getScale();
		long t = SystemClock.uptimeMillis();
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Advances the main looper 400 ms past the up event, so the tap is recognised and the
		// dialog is shown before it is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

		Dialog status = ShadowDialog.getLatestDialog();
		assertTrue(status instanceof SignatureStatusDialog);
		assertEquals(ResourceStrings.getString("SignatureValidationStatus"), String.valueOf(shadowOf(status).getTitle()));
		List<String> texts = new ArrayList<String>();
		List<Button> buttons = new ArrayList<Button>();
		collect(status.getWindow().getDecorView(), texts, buttons);
		String details = String.join("\n", texts);
		assertTrue(details, details.contains(ResourceStrings.getString("signaturevalid")));
		assertTrue(details, details.contains("Signer:\tTest Signer"));
		// Medium date style with long time style, the same formatting the dialog must use.
		assertTrue(details, details.contains("Date:\t" + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG).format(field.getSignDateTime())));
		// The fixed epoch value of /M. Its Z suffix makes the expected number independent of the
		// default time zone.
		assertEquals(1767323045000L, field.getSignDateTime().getTime());
		assertTrue(details, details.contains("Reason:\tApproval"));
		assertTrue(details, details.contains("Location:\tTest Lab"));

		// The first button under the status dialog must be the certificate details button.
		assertEquals(ResourceStrings.getString("CertificateDetails"), buttons.get(0).getText().toString());
		buttons.get(0).performClick();
		ViewerTestSupport.idle();
		Dialog certificate = ShadowDialog.getLatestDialog();
		assertTrue(certificate instanceof CertificateDialog);
		texts.clear();
		collect(certificate.getWindow().getDecorView(), texts, buttons);
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG);
		// The regex puts a colon after each pair of hex digits except the last, so "AB12CD"
		// becomes "AB:12:CD".
		String sha1 = hex(MessageDigest.getInstance("SHA1").digest(cert.getEncoded())).replaceAll("(..)(?!$)", "$1:");
		String md5 = hex(MessageDigest.getInstance("MD5").digest(cert.getEncoded())).replaceAll("(..)(?!$)", "$1:");
		// Each row is a label and its expected value. "1267" is the serial 4711 in hexadecimal,
		// and "RSA (2048 bits)" matches the generator's key size.
		for (String[] row : new String[][] { { "Subject", cert.getSubjectDN().toString() }, { "Issuer", cert.getIssuerDN().toString() },
				{ "Serial Number", "1267" }, { "Valid From", df.format(cert.getNotBefore()) }, { "Valid Until", df.format(cert.getNotAfter()) },
				{ "Public Key", "RSA (2048 bits)" }, { "MD5 Fingerprint", md5 }, { "SHA1 Fingerprint", sha1 } }) {
			// Each label appears as its own text ending in ": ", and the value is the next text
			// that collect() found.
			int at = texts.indexOf(row[0] + ": ");
			assertTrue(row[0] + " in " + texts, at >= 0);
			assertEquals(row[0], row[1], texts.get(at + 1));
		}
		assertTrue(texts.get(texts.indexOf("Subject: ") + 1).contains("CN=Test Signer"));
	}

	/** A drag through the notes view, in its pixels. */
	static void drag(View root, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x1, y1, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x1, y1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** Fills PkcsLoginDialog and presses its OK. */
	static void login(PkcsLoginDialog login, String path, String password) {
		login.getEtPath().setText(path);
		// The alias must match the entry name used when the PKCS12 store is written.
		login.getEtAlias().setText("signer");
		login.getEtPassword().setText(password);
		List<Button> buttons = new ArrayList<Button>();
		collect(login.getWindow().getDecorView(), new ArrayList<String>(), buttons);
		// Assumes the first button under the dialog is the one that submits it.
		buttons.get(0).performClick();
		ViewerTestSupport.idle();
	}

	@Test
	public void signatureToolSignsIntoIncrementalCopyThatValidates() throws Exception {
		// The same password "secret" protects both the key entry and the store, so one password in
		// the login dialog opens both.
		File p12 = File.createTempFile("signer", ".p12");
		p12.deleteOnExit();
		KeyStore store = KeyStore.getInstance("PKCS12");
		// load(null, null) creates an empty PKCS12 store before the entry is added.
		store.load(null, null);
		store.setKeyEntry("signer", keys.getPrivate(), "secret".toCharArray(), new Certificate[] { cert });
		try (FileOutputStream out = new FileOutputStream(p12)) {
			store.store(out, "secret".toCharArray());
		}
		// A separate activity with its own notes view. The local handler shadows the field set up
		// in makeKeyAndViewer.
		ImageStampActivity notes = Robolectric.buildActivity(ImageStampActivity.class).setup().get();
		ViewHandler handler = notes.mNotesView.getViewHandler();
		ToolbarNotes toolbar = (ToolbarNotes) notes.mNotesView.getToolbar();
		String path = ViewerTestSupport.file(ViewerTestSupport.threePages());
		byte[] original = Files.readAllBytes(new File(path).toPath());
		notes.mNotesView.loadDocument(path);
		ViewerTestSupport.waitFor(() -> handler.getDocument() != null);
		ViewerTestSupport.idle();

		toolbar.getIbToolSignature().performClick();
		float scale = handler.getScale();
		// Drags from (20, 20) to (120, 80) in page units, scaled to pixels. These are the corners
		// later expected in the widget's rectangle.
		drag(notes.mNotesView, 20 * scale, 20 * scale, 120 * scale, 80 * scale);
		assertTrue(ShadowDialog.getLatestDialog() instanceof PkcsLoginDialog);
		PkcsLoginDialog login = (PkcsLoginDialog) ShadowDialog.getLatestDialog();

		// a wrong password: told, the dialog stays and nothing is written
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		login(login, p12.getPath(), "wrong");
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().toLowerCase().contains("password"));
		assertTrue(login.isShowing());
		assertTrue(shown == ShadowAlertDialog.getLatestAlertDialog());
		assertArrayEquals(original, Files.readAllBytes(new File(path).toPath()));

		login(login, p12.getPath(), "secret");
		assertFalse(login.isShowing());
		AlertDialog saveAs = ShadowAlertDialog.getLatestAlertDialog();
		String signedPath = path.replace(".pdf", "-signed.pdf");
		((EditText) shadowOf(saveAs).getView()).setText(signedPath);
		PDFDocument before = handler.getDocument();
		saveAs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ViewerTestSupport.waitFor(() -> handler.getDocument() != before);
		ViewerTestSupport.idle();

		// the file read, then an incremental update with the field and its signature
		byte[] signed = Files.readAllBytes(new File(signedPath).toPath());
		// The signed copy must begin with every byte of the original, with the new objects
		// appended after it. The next line checks the source file is left untouched.
		assertArrayEquals(original, Arrays.copyOf(signed, original.length));
		assertArrayEquals(original, Files.readAllBytes(new File(path).toPath()));
		String update = new String(signed, original.length, signed.length - original.length, StandardCharsets.ISO_8859_1);
		// /Prev must equal the original's startxref value, which is the first line after
		// "startxref\n" in the original file.
		assertTrue(update, update.contains("/Prev " + new String(original, StandardCharsets.ISO_8859_1).split("startxref\n")[1].trim().split("\n")[0]));
		assertTrue(update, update.contains("/FT /Sig"));
		assertTrue(update, update.contains("/SubFilter /adbe.pkcs7.detached"));
		// The offset of '<' in the whole file is the offset within the update, plus the original
		// length, plus 10. The second range then starts after '<', 2 × 8192 hex digits and '>', so
		// the tool must reserve 8192 signature bytes.
		int contents = update.indexOf("/Contents <") + original.length + 10;
		assertTrue(update, update.contains("/ByteRange [0 " + contents + " " + (contents + 2 + 2 * 8192) + " "));

		// reopened, the signature is good and its field stands where it was drawn
		SignatureFormField field = (SignatureFormField) handler.getDocument().getAcroForm().getSignatureFields().get(0);
		assertTrue(field.getSignatureValidity().isAllValid());
		assertEquals("Test Signer", field.getSignName());
		// The field's widget must be the very object found as the page's first annotation, not an
		// equal copy.
		assertTrue(field.getWidgets().get(0) == handler.getDocument().getPage(0).getAnnotations().get(0));
		assertEquals("RectF(20.0, 20.0, 120.0, 80.0)", handler.getDocument().getPage(0).getAnnotations().get(0).getRectangle().toString());
	}

	@Test
	public void aSignedFieldExportsItsCertificateAndReadsBackItsDate() throws Exception {
		// This subfilter stores the certificate in /Cert, which both exports must reproduce as
		// hex.
		SignatureFormField field = open(signedPdf("adbe.x509.rsa_sha1"));
		AcroFormImpl form = handler.getDocument().getAcroForm();
		ByteArrayOutputStream fdf = new ByteArrayOutputStream(), xfdf = new ByteArrayOutputStream();
		form.exportAsFDF(fdf, null, true);
		form.exportAsXFDF(xfdf, null, true);
		assertTrue(fdf.toString("ISO-8859-1"), fdf.toString("ISO-8859-1").contains("/Cert <" + hex(cert.getEncoded()) + ">"));
		assertTrue(xfdf.toString("ISO-8859-1"), xfdf.toString("ISO-8859-1").contains("cert=\"" + hex(cert.getEncoded()) + "\""));

		// read back into the field, cleared
		field.reset();
		form.importXFDF(new ByteArrayInputStream(xfdf.toByteArray()));
		assertEquals(1767323045000L, field.getSignDateTime().getTime());
		// Empties the buffer so that the second export is checked alone.
		fdf.reset();
		form.exportAsFDF(fdf, null, true);
		assertTrue(fdf.toString("ISO-8859-1"), fdf.toString("ISO-8859-1").contains("/Cert <" + hex(cert.getEncoded()) + ">"));
	}

	@Test
	public void thePasswordFieldAsksTheKeyboardForHiddenText() {
		EditorInfo info = new EditorInfo();
		// Only the class and variation bits are compared, so other flags the field may set do not
		// affect the result.
		new PkcsLoginDialog(activity, null, null).getEtPassword().onCreateInputConnection(info);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, info.inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION));
	}
}
