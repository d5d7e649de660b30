package it.hextech.stellantis.app;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The DFU library names each ZIP entry by its canonical path less the leading "/", which is the
 * entry's own name where the working directory is "/", as in an Android app's process; here it is
 * the project's. This resolves the names against "/", as on Android.
 */
@Implements(className = "no.nordicsemi.android.dfu.internal.ArchiveInputStream", isInAndroidSdk = false)
public class ShadowArchiveInputStream {

    @Implementation
    protected String validateFilename(String filename, String intendedDir) throws IOException {
        return new File("/", filename).getCanonicalPath().substring(1);
    }
}
