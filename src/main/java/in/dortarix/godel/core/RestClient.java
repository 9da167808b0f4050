package in.dortarix.godel.core;

import in.dortarix.godel.util.EncryptionHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Posts the browser's analytics to the logs server. */
public class RestClient {

    private static final OkHttpClient httpClient = new OkHttpClient();

    /**
     * Gzips body, encrypts it with the session key and POSTs it with the RSA-wrapped key and the
     * version; throws when the post fails or the answer is not 2xx.
     */
    public static void postZipEncrypted(String url, String body, String version) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(body.getBytes(StandardCharsets.UTF_8));
        }
        EncryptionHelper encryptionHelper = EncryptionHelper.getInstance();
        byte[] encrypted;
        String wrappedKey;
        synchronized (encryptionHelper) {
            encrypted = encryptionHelper.encrypt(zipped.toByteArray());
            wrappedKey = encryptionHelper.getWrappedKey();
        }
        Request request = new Request.Builder()
                .url(url)
                .header("X-Session-Key", wrappedKey)
                .header("X-Version", version)
                .post(RequestBody.create(MediaType.parse("application/octet-stream"), encrypted))
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Logs server answered HTTP " + response.code());
            }
        }
    }
}
