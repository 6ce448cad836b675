/*
 * Downloads a URL's whole body into memory and returns it as a byte array, or null when
 * connecting, reading or allocating fails.
 */
package com.velvozo.ad;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public abstract class ByteArrayHttpClient {

    public static byte[] download(String url)
    {
        InputStream inputStream = null;
        try {
            // The URL is percent-decoded first, so "%20" and "+" become spaces; an illegal escape
            // makes URLDecoder throw IllegalArgumentException, which none of the catches below
            // handle.
            inputStream = new URL(URLDecoder.decode(url, "UTF-8")).openStream();

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            byte[] temp = new byte[1024];
            int read;
            while ((read = inputStream.read(temp)) != -1)
                byteArrayOutputStream.write(temp, 0, read);

            return byteArrayOutputStream.toByteArray();
        }
        catch (MalformedURLException ignored){}
        catch (OutOfMemoryError ignored){}
        catch (UnsupportedEncodingException ignored){}
        catch (IOException ignored){}
        finally {
            // Runs on success and failure alike; a failing close is ignored.
            try { if (inputStream != null) inputStream.close(); } catch (IOException ignored) {}
        }
        return null;
    }
}
