/*
 * Downloads a QR-code image over HTTPS from a fixed host family and returns its bytes only after
 * every check passes. download first runs the address through trustedUrl and opens the connection
 * through the injected ConnectionFactory. It then rejects non-2xx statuses, unsupported
 * Content-Type values and oversized bodies, both before and during reading. The finished buffer
 * must also start with the file signature that matches its declared type, so header and content
 * have to agree. Every failure surfaces as an IOException, and the connection is always
 * disconnected in the finally block.
 */
package online.ellabex.label.companion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

final class DouyinQrDownloader {
    /**
     * Cap of 5,242,880 bytes, applied both to the declared Content-Length and to the bytes
     * actually read.
     */
    static final int MAX_IMAGE_BYTES = 5 * 1024 * 1024;

    /**
     * Lets a caller supply connections; the no-argument constructor uses URL.openConnection cast
     * to HttpURLConnection.
     */
    interface ConnectionFactory {
        HttpURLConnection open(URL url) throws IOException;
    }

    private final ConnectionFactory connections;

    DouyinQrDownloader() {
        this(url -> (HttpURLConnection) url.openConnection());
    }

    DouyinQrDownloader(ConnectionFactory connections) {
        this.connections = connections;
    }

    byte[] download(String value) throws IOException {
        URL url = trustedUrl(value);
        HttpURLConnection connection = connections.open(url);
        try {
            connection.setRequestMethod("GET");
            // With redirects off, a 3xx answer reaches the status check below and fails, so the
            // body always comes from the checked address.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "image/png, image/jpeg, image/webp");
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("抖音二维码图片请求失败（HTTP " + status + "）");
            }
            if (!supportedImageType(connection.getContentType())) {
                throw new IOException("抖音二维码图片格式不受支持");
            }
            // getContentLength returns -1 when the header is absent, which passes here; the read
            // loop still enforces the cap.
            if (connection.getContentLength() > MAX_IMAGE_BYTES) {
                throw new IOException("抖音二维码图片大小异常");
            }
            try (
                InputStream input = connection.getInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream()
            ) {
                byte[] buffer = new byte[16 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Checked before writing, so the buffer never exceeds the cap; e.g. with
                    // 5,242,000 bytes held, a further full 16,384-byte read is rejected.
                    if (output.size() + count > MAX_IMAGE_BYTES) {
                        throw new IOException("抖音二维码图片大小异常");
                    }
                    output.write(buffer, 0, count);
                }
                byte[] image = output.toByteArray();
                if (image.length == 0) throw new IOException("抖音二维码图片为空");
                // The content type is read again here, so the signature test uses the same media
                // type that supportedImageType accepted.
                if (!validImageSignature(image, connection.getContentType())) {
                    throw new IOException("抖音二维码图片内容校验失败");
                }
                return image;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Accepts only https, a host equal to douyinpic.com or ending in .douyinpic.com (so
     * xdouyinpic.com fails), a path containing /aweme-qrcode/, no user-info part, and no port
     * other than the default or 443. A malformed string makes the URL constructor throw
     * MalformedURLException, which is itself an IOException.
     */
    static URL trustedUrl(String value) throws IOException {
        if (value == null || value.isBlank()) throw new IOException("抖音二维码地址为空");
        URL url = new URL(value);
        String host = url.getHost().toLowerCase(Locale.ROOT);
        if (!"https".equalsIgnoreCase(url.getProtocol())
                || !(host.equals("douyinpic.com") || host.endsWith(".douyinpic.com"))
                || !url.getPath().contains("/aweme-qrcode/")
                || url.getUserInfo() != null
                || url.getPort() != -1 && url.getPort() != 443) {
            throw new IOException("抖音二维码地址来源校验失败");
        }
        return url;
    }

    /**
     * Compares only the media type before any ';' parameters, case-insensitively, so "Image/PNG;
     * charset=x" is accepted; null is rejected.
     */
    static boolean supportedImageType(String value) {
        if (value == null) return false;
        String media = value.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        return media.equals("image/png")
                || media.equals("image/jpeg")
                || media.equals("image/webp");
    }

    /**
     * Checks the leading bytes of the declared format: the 8-byte PNG signature, the JPEG
     * start-of-image marker followed by 0xFF, or RIFF at offset 0 and WEBP at offset 8 (bytes 4 to
     * 7, the RIFF size, are skipped). Fewer than 4 bytes or any other type returns false.
     */
    static boolean validImageSignature(byte[] bytes, String contentType) {
        if (bytes == null || bytes.length < 4 || contentType == null) return false;
        String media = contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        if (media.equals("image/png")) {
            return bytes.length >= 8
                    && (bytes[0] & 0xff) == 0x89
                    && bytes[1] == 'P'
                    && bytes[2] == 'N'
                    && bytes[3] == 'G'
                    && bytes[4] == '\r'
                    && bytes[5] == '\n'
                    && bytes[6] == 0x1a
                    && bytes[7] == '\n';
        }
        if (media.equals("image/jpeg")) {
            return bytes.length >= 3
                    && (bytes[0] & 0xff) == 0xff
                    && (bytes[1] & 0xff) == 0xd8
                    && (bytes[2] & 0xff) == 0xff;
        }
        if (media.equals("image/webp")) {
            return bytes.length >= 12
                    && bytes[0] == 'R'
                    && bytes[1] == 'I'
                    && bytes[2] == 'F'
                    && bytes[3] == 'F'
                    && bytes[8] == 'W'
                    && bytes[9] == 'E'
                    && bytes[10] == 'B'
                    && bytes[11] == 'P';
        }
        return false;
    }
}
