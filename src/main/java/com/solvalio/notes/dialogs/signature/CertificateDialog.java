/*
 * Shows the details of one or more certificates in a dialog that has no title and closes on a
 * touch outside it. The constructor passes the array to buildCertificatesView. That method
 * re-parses each entry as X.509 through toX509Certificates and puts the entries in chain order
 * with orderX509CertChain. It then shows either a single table or one numbered tab per
 * certificate. Each table comes from buildCertificateView, which lists label and value rows and
 * adds MD5 and SHA-1 fingerprints of the encoded certificate, formatted by fingerprint. Parse
 * errors appear as a toast on the owner activity.
 */
package com.solvalio.notes.dialogs.signature;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.solvalio.android.resources.ResourceStrings;
import com.solvalio.viewer.render.ViewerUtils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;
import java.text.DateFormat;

@SuppressWarnings("deprecation")
public class CertificateDialog extends Dialog {

    /**
     * The whole content view is built here, so the certificates are parsed and laid out once,
     * before the dialog is shown. The title feature is requested before setContentView because a
     * window accepts feature requests only before its content is set.
     */
    public CertificateDialog(Context context, Certificate[] source) {
        super(context);

        setCanceledOnTouchOutside(true);

        // do not show title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // set layout for dialog
        setContentView(buildCertificatesView(source));
    }

    /**
     * Gives the key size in bits: the modulus length for RSA and the length of the prime p for
     * DSA. Any other key type, such as an EC key, gives 0 and shows as "(0 bits)". A 2048-bit RSA
     * modulus yields 2048.
     */
    private int keyBitLength(PublicKey key) {
        if (key instanceof RSAKey) {
            RSAKey rsaKey = (RSAKey) key;
            return rsaKey.getModulus().bitLength();
        }

        if (key instanceof DSAKey) {
            DSAKey dsaKey = (DSAKey) key;
            return dsaKey.getParams().getP().bitLength();
        }

        return 0;
    }

    /**
     * Builds a two-column table with one row per field, a label ending in ": " on the left and the
     * value on the right. The table is wrapped in a horizontal scroll view, so long subject or
     * issuer names scroll sideways. Dates use a medium date and a long time in the default locale.
     */
    private View buildCertificateView(X509Certificate certificate) {
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG);
        
        TableLayout table = new TableLayout(getContext());

        TextView leftText = new TextView(getContext());
        leftText.setTextColor(Color.LTGRAY);
        leftText.setText(ResourceStrings.getString("Version") + ": ");
        TextView rightText = new TextView(getContext());
        rightText.setTextColor(Color.LTGRAY);
        rightText.setText(certificate.getVersion() + "");

        TableRow row = new TableRow(getContext());
        row.addView(leftText);
        row.addView(rightText);

        table.addView(row);

        leftText = new TextView(getContext());
        leftText.setText(ResourceStrings.getString("Subject") + ": ");
        leftText.setTextColor(Color.LTGRAY);
        rightText = new TextView(getContext());
        rightText.setText(certificate.getSubjectDN().toString());
        rightText.setTextColor(Color.LTGRAY);

        row = new TableRow(getContext());
        row.addView(leftText);
        row.addView(rightText);

        table.addView(row);

        leftText = new TextView(getContext());
        leftText.setText(ResourceStrings.getString("Issuer") + ": ");
        leftText.setTextColor(Color.LTGRAY);
        rightText = new TextView(getContext());
        rightText.setText(certificate.getIssuerDN().toString());
        rightText.setTextColor(Color.LTGRAY);

        row = new TableRow(getContext());
        row.addView(leftText);
        row.addView(rightText);

        table.addView(row);

        leftText = new TextView(getContext());
        leftText.setTextColor(Color.LTGRAY);
        leftText.setText(ResourceStrings.getString("SerialNumber") + ": ");
        rightText = new TextView(getContext());
        rightText.setTextColor(Color.LTGRAY);
        // Reads the serial's two's-complement bytes as an unsigned number, so a negative serial
        // prints as hex without a minus sign. For example, a serial of -1 is the single byte FF
        // and shows as FF, and 258 shows as 102.
        BigInteger serialNumber = new BigInteger(1, certificate.getSerialNumber().toByteArray());
        rightText.setText(serialNumber.toString(16).toUpperCase() + "");

        row = new TableRow(getContext());
        row.addView(leftText);
        row.addView(rightText);

        table.addView(row);

        leftText = new TextView(getContext());
        leftText.setTextColor(Color.LTGRAY);
        leftText.setText(ResourceStrings.getString("ValidFrom") + ": ");
        rightText = new TextView(getContext());
        rightText.setTextColor(Color.LTGRAY);
        rightText.setText(df.format(certificate.getNotBefore()));

        row = new TableRow(getContext());
        row.addView(leftText);
        row.addView(rightText);

        table.addView(row);

        leftText = new TextView(getContext());
        leftText.setTextColor(Color.LTGRAY);
        leftText.setText(ResourceStrings.getString("ValidUntil") + ": ");
        rightText = new TextView(getContext());
        rightText.setTextColor(Color.LTGRAY);
        rightText.setText(df.format(certificate.getNotAfter()));

        row = new TableRow(getContext());
        row.addView(leftText);
        row.addView(rightText);

        table.addView(row);

        leftText = new TextView(getContext());
        leftText.setTextColor(Color.LTGRAY);
        leftText.setText(ResourceStrings.getString("PublicKey") + ": ");
        rightText = new TextView(getContext());
        rightText.setTextColor(Color.LTGRAY);
        rightText.setText(certificate.getPublicKey().getAlgorithm() + " (" + keyBitLength(certificate.getPublicKey()) + " bits)");

        row = new TableRow(getContext());
        row.addView(leftText);
        row.addView(rightText);

        table.addView(row);

        leftText = new TextView(getContext());
        leftText.setTextColor(Color.LTGRAY);
        leftText.setText(ResourceStrings.getString("SignatureAlogrithm") + ": ");
        rightText = new TextView(getContext());
        rightText.setTextColor(Color.LTGRAY);
        rightText.setText(certificate.getSigAlgName());

        row = new TableRow(getContext());
        row.addView(leftText);
        row.addView(rightText);

        table.addView(row);

        // If the certificate cannot be encoded, no digest can be taken, so both fingerprint rows
        // show the exception message in red. encodedCert then stays null and the block below is
        // skipped, so the fingerprint rows appear once either way.
        byte[] encodedCert = null;
        try {
            encodedCert = certificate.getEncoded();
        } catch (CertificateEncodingException ceex) {
            leftText = new TextView(getContext());
            leftText.setTextColor(Color.LTGRAY);
            leftText.setText(ResourceStrings.getString("MD5Fingerprint") + ": ");
            rightText = new TextView(getContext());
            rightText.setText(ceex.getMessage());
            rightText.setTextColor(Color.RED);

            row = new TableRow(getContext());
            row.addView(leftText);
            row.addView(rightText);

            table.addView(row);

            leftText = new TextView(getContext());
            leftText.setTextColor(Color.LTGRAY);
            leftText.setText(ResourceStrings.getString("SHA1Fingerprint") + ": ");
            rightText = new TextView(getContext());
            rightText.setText(ceex.getMessage());
            rightText.setTextColor(Color.RED);

            row = new TableRow(getContext());
            row.addView(leftText);
            row.addView(rightText);

            table.addView(row);
        }

        if (encodedCert != null) {
            leftText = new TextView(getContext());
            leftText.setTextColor(Color.LTGRAY);
            leftText.setText(ResourceStrings.getString("MD5Fingerprint") + ": ");
            rightText = new TextView(getContext());
            rightText.setTextColor(Color.LTGRAY);
            // fingerprint returns null when the digest algorithm is unavailable, and the row then
            // shows an empty value.
            rightText.setText(fingerprint(encodedCert, "MD5"));

            row = new TableRow(getContext());
            row.addView(leftText);
            row.addView(rightText);

            table.addView(row);

            leftText = new TextView(getContext());
            leftText.setTextColor(Color.LTGRAY);
            leftText.setText(ResourceStrings.getString("SHA1Fingerprint") + ": ");
            rightText = new TextView(getContext());
            rightText.setTextColor(Color.LTGRAY);
            rightText.setText(fingerprint(encodedCert, "SHA1"));

            row = new TableRow(getContext());
            row.addView(leftText);
            row.addView(rightText);

            table.addView(row);
        }

        table.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT));

        HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
        int pad = ViewerUtils.dpToPixels(5, getContext());
        scrollView.setPadding(pad, 0, pad, pad);
        scrollView.addView(table);

        return scrollView;
    }

	/**
	 * Builds its table once, in the constructor, and returns that same view on every
	 * createTabContent call, whatever the tag.
	 */
	private class CertificateTabContent implements TabHost.TabContentFactory {

        View mContent;

		CertificateTabContent(X509Certificate certificate) {
            mContent = buildCertificateView(certificate);
        }

        @Override
        public View createTabContent(String tag) {
            return mContent;
        }
    }

    /**
     * Builds the view tree that TabHost.setup looks up by id: tabs above tabcontent, inside
     * tabhost. setup must run before addTab. Tabs are labelled from 1 in chain order. Indicator
     * heights are halved only after the loop because addTab creates the indicator views.
     */
    private TabHost buildTabHost(Certificate[] source) {
        TabWidget tabWidget = new TabWidget(getContext());
        tabWidget.setId(android.R.id.tabs);
        tabWidget.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setId(android.R.id.tabcontent);
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.addView(tabWidget);
        linearLayout.addView(frameLayout);

        TabHost tabHost = new TabHost(getContext());
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tabHost.setId(android.R.id.tabhost);
        tabHost.addView(linearLayout);
        tabHost.setup();

        if (source != null) {
            try {
                // A parse failure in any entry stops all tabs and shows a toast, and the host is
                // still returned without tabs. An empty array also gives no tabs, because
                // orderX509CertChain returns it unchanged.
                X509Certificate[] certificates = orderX509CertChain(toX509Certificates(source));

                if (certificates != null && certificates.length > 0) {
                    for (int i = 0; i < certificates.length; i++) {
                        TabHost.TabSpec tabSpec = tabHost.newTabSpec("tab" + i);
                        tabSpec.setIndicator((i + 1) + "");
                        tabSpec.setContent(new CertificateTabContent(certificates[i]));
                        tabHost.addTab(tabSpec);
                    }
                }

            } catch (CertificateException cex) {
                ViewerUtils.showErrorToast(getOwnerActivity(), cex);
            }
        }

        // halve the height of each tab indicator
        for (int i = 0; i < tabWidget.getChildCount(); i++)
            tabWidget.getChildAt(i).getLayoutParams().height /= 2;

        return tabHost;

    }

    /**
     * Digests the encoded certificate and formats it as uppercase hex pairs joined by colons, or
     * returns null if the algorithm is unavailable. For digest bytes 0A BC, BigInteger gives
     * "ABC", the padding loop restores the dropped leading zero to make "0ABC", and the colon loop
     * gives "0A:BC".
     */
    private String fingerprint(byte[] encodedCert, String algorithm) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        byte[] digest = md.digest(encodedCert);
        StringBuffer sb = new StringBuffer(new BigInteger(1, digest).toString(16).toUpperCase());
        while (sb.length() < digest.length * 2)
            sb.insert(0, '0');

        // Each insert lengthens the buffer by one, so stepping by 3 lands on the next pair
        // boundary: "ABCDEF" becomes "AB:CDEF" and then "AB:CD:EF". A single pair gets no colon.
        if (sb.length() > 2) {
            for (int i = 2; i < sb.length(); i += 3)
                sb.insert(i, ':');
        }

        return sb.toString();
    }

    /**
     * Chooses the view by count. Null gives a plain message, one certificate gives a bare table,
     * and anything else, including an empty array, gives the tabbed view. If the single
     * certificate cannot be parsed, a toast is shown and null is returned.
     */
    private View buildCertificatesView(Certificate[] source) {
        View view = null;

        if (source == null) {
            TextView tv = new TextView(getContext());
            tv.setText("No certificate found");
            view = tv;
        } else if (source.length == 1) {
            try {
                // With one entry, orderX509CertChain returns a one-element array whether or not
                // the certificate is self-signed, so index 0 is that certificate.
                view = buildCertificateView(orderX509CertChain(toX509Certificates(source))[0]);
            } catch (CertificateException cex) {
                ViewerUtils.showErrorToast(getOwnerActivity(), cex);
            }
        } else {
            view = buildTabHost(source);
        }

        return view;
    }

    /**
     * Re-reads each certificate from its encoded form with an X.509 factory, keeping the input
     * order. Any encoding or parse failure throws CertificateException, and no partial array is
     * returned.
     */
    private X509Certificate[] toX509Certificates(Certificate[] source) throws CertificateException {
        X509Certificate[] result = new X509Certificate[source.length];

        for (int i = 0; i < source.length; i++) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate x509 = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(source[i].getEncoded()));
            result[i] = x509;
        }

        return result;
    }

    /**
     * Orders certificates from leaf to root. All self-signed certificates are collected first, and
     * the walk starts from the last one found. Each pass takes the first certificate issued by the
     * current one. The root-first list is then reversed. For example, [leaf, root, intermediate]
     * returns [leaf, intermediate, root]. Certificates the walk never reaches are left out.
     */
    public X509Certificate[] orderX509CertChain(X509Certificate[] inputCerts) {
        X509Certificate[] chains = inputCerts.clone();
        X509Certificate[] certs = new X509Certificate[inputCerts.length];
        X509Certificate currCert = null;
        boolean foundNext;
        int idx = 0;

        // find self-signed (root) certs
        for (int i = 0; i < chains.length; i++)
            if (chains[i].getIssuerDN().equals(chains[i].getSubjectDN())) {
                currCert = chains[i];
                certs[idx++] = currCert;
            }

        // without a root the input is returned unchanged
        if (currCert == null)
            return inputCerts;

        do {
            foundNext = false;
            for (int i = 0; i < chains.length; i++) {
                // The identity check keeps a self-signed certificate from being picked as its own
                // successor.
                if (chains[i].getIssuerDN().equals(currCert.getSubjectDN()) && chains[i] != currCert) {
                    currCert = chains[i];
                    foundNext = true;
                    certs[idx++] = currCert;
                    break;
                }
            }
        } while (foundNext);

        X509Certificate[] result = new X509Certificate[idx];
        System.arraycopy(certs, 0, result, 0, idx);

        X509Certificate[] oc = new X509Certificate[result.length];
        for (int i = 0; i < result.length; i++)
            oc[i] = result[result.length - 1 - i];

        return oc;
    }
}
