// Stand-in for MemorizingTrustManager (de.duenndns.ssl, not served here): trusts what the system trusts, else asks the user and remembers the answer.
package de.duenndns.ssl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * An X509TrustManager that accepts what the system's trust manager accepts; a certificate it rejects is shown to the
 * user (when the context is an activity), who may accept it once or always. Certificates accepted always are kept in
 * a key store in the app's private folder {@link #KEYSTORE_DIR}/{@link #KEYSTORE_FILE}.
 */
public class MemorizingTrustManager implements X509TrustManager {

    private static final String TAG = "MemorizingTrustManager";

    public static String KEYSTORE_DIR = "KeyStore";
    public static String KEYSTORE_FILE = "KeyStore.bks";

    private enum Decision { ALWAYS, ONCE, ABORT }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final File keyStoreFile;
    private final KeyStore appKeyStore;
    private final X509TrustManager defaultTrustManager;
    private X509TrustManager appTrustManager;
    /** Certificates the user accepted for this run only. */
    private final Set<X509Certificate> acceptedOnce = Collections.synchronizedSet(new HashSet<X509Certificate>());
    /** Host/certificate pairs the user accepted for this run only. */
    private final Set<String> hostsAcceptedOnce = Collections.synchronizedSet(new HashSet<String>());

    public MemorizingTrustManager(Context context) {
        this.context = context;
        File dir = context.getDir(KEYSTORE_DIR, Context.MODE_PRIVATE);
        this.keyStoreFile = new File(dir, KEYSTORE_FILE);
        this.appKeyStore = loadAppKeyStore();
        this.defaultTrustManager = trustManagerFor(null);
        this.appTrustManager = trustManagerFor(appKeyStore);
    }

    /** Wraps a hostname verifier: a host the default one rejects is accepted if the user accepts its certificate. */
    public HostnameVerifier wrapHostnameVerifier(HostnameVerifier defaultVerifier) {
        if (defaultVerifier == null)
            throw new IllegalArgumentException("The default verifier may not be null");
        return new MemorizingHostnameVerifier(defaultVerifier);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            defaultTrustManager.checkClientTrusted(chain, authType);
        } catch (CertificateException e) {
            if (appTrustManager == null)
                throw e;
            appTrustManager.checkClientTrusted(chain, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            defaultTrustManager.checkServerTrusted(chain, authType);
            return;
        } catch (CertificateException e) {
            if (isMemorized(chain))
                return;
            if (appTrustManager != null) {
                try {
                    appTrustManager.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException ignored) {
                    // ask the user below
                }
            }
            Decision d = ask(certificateMessage(chain[0], e.getMessage()));
            if (d == Decision.ALWAYS)
                storeCertificate(aliasFor(chain[0]), chain[0]);
            else if (d == Decision.ONCE)
                acceptedOnce.add(chain[0]);
            else
                throw e;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return defaultTrustManager.getAcceptedIssuers();
    }

    private boolean isMemorized(X509Certificate[] chain) {
        if (chain == null || chain.length == 0)
            return false;
        if (acceptedOnce.contains(chain[0]))
            return true;
        try {
            return appKeyStore != null && appKeyStore.getCertificateAlias(chain[0]) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private KeyStore loadAppKeyStore() {
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            if (keyStoreFile.exists()) {
                try (InputStream in = new FileInputStream(keyStoreFile)) {
                    ks.load(in, "MTM".toCharArray());
                }
            } else {
                ks.load(null, null);
            }
            return ks;
        } catch (Exception e) {
            Log.w(TAG, "Could not load the app key store " + keyStoreFile, e);
            try {
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                ks.load(null, null);
                return ks;
            } catch (Exception e2) {
                return null;
            }
        }
    }

    private static X509TrustManager trustManagerFor(KeyStore ks) {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            for (TrustManager t : tmf.getTrustManagers()) {
                if (t instanceof X509TrustManager)
                    return (X509TrustManager) t;
            }
        } catch (Exception e) {
            Log.w(TAG, "No trust manager for key store", e);
        }
        return null;
    }

    private synchronized void storeCertificate(String alias, X509Certificate cert) {
        if (appKeyStore == null)
            return;
        try {
            appKeyStore.setCertificateEntry(alias, cert);
            appTrustManager = trustManagerFor(appKeyStore);
            try (OutputStream out = new FileOutputStream(keyStoreFile)) {
                appKeyStore.store(out, "MTM".toCharArray());
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not store certificate " + alias, e);
        }
    }

    private static String aliasFor(X509Certificate cert) {
        return cert.getSubjectDN().toString() + " " + fingerprint(cert);
    }

    private static String fingerprint(X509Certificate cert) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                if (i > 0)
                    sb.append(':');
                sb.append(String.format(Locale.ROOT, "%02X", digest[i] & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "?";
        }
    }

    private static String certificateMessage(X509Certificate cert, String reason) {
        return "The server's certificate is not trusted" + (reason != null ? " (" + reason + ")" : "") + ".\n\n"
                + "Subject: " + cert.getSubjectDN() + "\n"
                + "Issuer: " + cert.getIssuerDN() + "\n"
                + "Valid: " + cert.getNotBefore() + " - " + cert.getNotAfter() + "\n"
                + "SHA-256: " + fingerprint(cert) + "\n\n"
                + "Accept it?";
    }

    /**
     * Asks the user through a dialog on the activity the trust manager was made with and waits for the answer.
     * Without an activity, or on the main thread (which must not block), the certificate is refused.
     */
    private Decision ask(final String message) {
        // Without an activity this stub refuses the certificate. The library instead asks through
        // its own MemorizingActivity, started by an intent or from a notification.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()
                || Looper.myLooper() == Looper.getMainLooper())
            return Decision.ABORT;
        final Activity activity = (Activity) context;
        final Decision[] answer = new Decision[1];
        final Object lock = new Object();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            answer(which == DialogInterface.BUTTON_POSITIVE ? Decision.ALWAYS
                                    : which == DialogInterface.BUTTON_NEUTRAL ? Decision.ONCE : Decision.ABORT);
                        }
                    };
                    new AlertDialog.Builder(activity)
                            .setTitle("Certificate")
                            .setMessage(message)
                            .setPositiveButton("Always", click)
                            .setNeutralButton("Once", click)
                            .setNegativeButton("Abort", click)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    answer(Decision.ABORT);
                                }
                            })
                            .show();
                } catch (Exception e) {
                    answer(Decision.ABORT);
                }
            }

            private void answer(Decision d) {
                synchronized (lock) {
                    if (answer[0] == null)
                        answer[0] = d;
                    lock.notifyAll();
                }
            }
        });
        synchronized (lock) {
            while (answer[0] == null) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return Decision.ABORT;
                }
            }
            return answer[0];
        }
    }

    private final class MemorizingHostnameVerifier implements HostnameVerifier {
        private final HostnameVerifier defaultVerifier;

        MemorizingHostnameVerifier(HostnameVerifier defaultVerifier) {
            this.defaultVerifier = defaultVerifier;
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            if (defaultVerifier.verify(hostname, session))
                return true;
            try {
                X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
                String alias = hostname.toLowerCase(Locale.ROOT);
                if (appKeyStore != null && cert.equals(appKeyStore.getCertificate(alias))
                        || hostsAcceptedOnce.contains(alias + " " + fingerprint(cert)))
                    return true;
                Decision d = ask("The certificate does not belong to the host " + hostname + ".\n\n"
                        + certificateMessage(cert, null));
                if (d == Decision.ALWAYS)
                    storeCertificate(alias, cert);
                else if (d == Decision.ONCE)
                    hostsAcceptedOnce.add(alias + " " + fingerprint(cert));
                return d != Decision.ABORT;
            } catch (Exception e) {
                return false;
            }
        }
    }
}
