package ru.fenranix.clonemanager.work;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the APK files of an installed package, base and splits, read-only.
 */
public final class ApkExportProvider extends ContentProvider {

    private static final int APK = 1;
    private UriMatcher matcher;

    @Override
    public boolean onCreate() {
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The authority must equal the prefix built in uris, or every URI it returns fails to
        // match and is refused; the pattern fixes exactly three path segments.
        matcher.addURI(getContext().getPackageName() + ".apkexport","apk/*/*", APK);
        return true;    
    }

    /**
     * Throws NameNotFoundException when pkg is not installed; for a package with two splits the
     * result is .../apk/pkg/0, .../apk/pkg/1 and .../apk/pkg/2.
     */
    public static List<Uri> uris(Context c, String pkg) throws PackageManager.NameNotFoundException {
        ApplicationInfo ai = c.getPackageManager().getApplicationInfo(pkg, 0);

        List<Uri> out = new ArrayList<>();
        String prefix = c.getPackageName() + ".apkexport";
        out.add(new Uri.Builder().scheme("content").authority(prefix)
                .appendPath("apk").appendPath(pkg).appendPath("0").build());

        // A null splitSourceDirs means the package has no splits, so the list holds only the base
        // URI.
        if (ai.splitSourceDirs != null) {
            for (int i = 0; i < ai.splitSourceDirs.length; i++) {
                out.add(new Uri.Builder().scheme("content").authority(prefix)
                        .appendPath("apk").appendPath(pkg)
                        .appendPath(String.valueOf(i + 1)).build());
            }
        }

        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw" or "w", is refused before the URI is even
        // examined.
        if (!"r".equals(mode) || matcher.match(uri) != APK) {
            throw new FileNotFoundException("Read only");
        }

        List<String> segments = uri.getPathSegments();
        if (segments.size() != 3) throw new FileNotFoundException("Invalid URI");

        String pkg = segments.get(1);
        // Same character set that CloneInstallActivity requires of the package extra.
        if (!pkg.matches("[A-Za-z0-9._]+")) throw new FileNotFoundException("Invalid package");

        int index;
        try {
            // A negative number parses here but falls through to "Split not found" below.
            index = Integer.parseInt(segments.get(2));
        } catch (NumberFormatException e) {
            throw new FileNotFoundException("Invalid index");
        }

        try {
            ApplicationInfo ai = getContext().getPackageManager()
                    .getApplicationInfo(pkg, 0);
            String path;
            if (index == 0) {
                path = ai.sourceDir;
            } else if (index > 0 && ai.splitSourceDirs != null && index <= ai.splitSourceDirs.length) {
                path = ai.splitSourceDirs[index - 1];
            } else {
                throw new FileNotFoundException("Split not found");
            }

            File f = new File(path);
            // A path that no longer names a regular file is reported as not found instead of being
            // opened.
            if (!f.isFile()) throw new FileNotFoundException(path);
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (PackageManager.NameNotFoundException e) {
            throw new FileNotFoundException(pkg);
        }
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
