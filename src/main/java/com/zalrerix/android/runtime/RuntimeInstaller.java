/*
 * Sets up, in this app's private storage, what is needed to run the installed game with its plugin
 * loader. preview only reads the marker files and the game's APK, and reports which steps prepare
 * would take. prepare does the work: it unpacks the bundled runtime archives, extracts the game's
 * data assets from its APKs, gets a Unity library zip from the app's assets or by download,
 * rewrites the loader config and returns the paths in a RuntimeConfig. Both methods read the same
 * marker files under the no-backup "runtime" directory. prepare writes each marker only after its
 * step completes, so an interrupted run repeats that step next time.
 */
package com.zalrerix.android.runtime;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.zalrerix.android.Diag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class RuntimeInstaller {
    public static final String GAME = "com.tempogames.thebazaar";
    /**
     * Compared with the contents of runtime.version; changing this value makes the next prepare
     * unpack both runtime archives again.
     */
    private static final String RUNTIME_VERSION = "foundation-44e1e59-helper-1";

    /**
     * Flags filled by preview. needed() is true if any step has work to do. bundled means the
     * Unity zip can come from the app's assets, and in that case downloadUnity is cleared.
     */
    public static final class Preview {
        public boolean unpackRuntime, gameChanged, downloadUnity, bundled;
        public String unityVersion = "";

        public boolean needed() {
            return unpackRuntime || gameChanged || downloadUnity;
        }

        public boolean downloads() {
            return downloadUnity;
        }
    }

    public static Preview preview(Context context) {
        Preview result = new Preview();
        try {
            PackageManager packages = context.getPackageManager();
            ApplicationInfo game = packages.getApplicationInfo(GAME, 0);
            File root = new File(context.getNoBackupFilesDir(), "runtime");
            File runtimeVersion = new File(root, "runtime.version");
            result.unpackRuntime =
                    !runtimeVersion.isFile()
                            || !Streams.text(runtimeVersion).equals(RUNTIME_VERSION);
            // The signature covers only the base APK's path, size and modification time, so a game
            // update that changes any of these counts as a change.
            String signature =
                    game.sourceDir
                            + ":"
                            + new File(game.sourceDir).length()
                            + ":"
                            + new File(game.sourceDir).lastModified();
            File gameVersion = new File(root, "game.version");
            result.gameChanged =
                    !gameVersion.isFile() || !Streams.text(gameVersion).equals(signature);
            // Once the game has changed, its data will be re-extracted and the Unity version can't
            // be read yet, so a download is assumed and unityVersion stays empty.
            if (result.gameChanged) {
                result.downloadUnity = true;
                return result;
            }
            result.unityVersion = unityVersion(new File(root, "game-data"));
            // Cuts the string at its first lowercase letter, so "2022.3.21f1" becomes "2022.3.21",
            // the name the library zip is stored under.
            String unityBase = result.unityVersion.replaceAll("[a-z].*$", "");
            result.downloadUnity =
                    !validUnityZip(new File(new File(root, "BepInEx/unity-libs"), unityBase + ".zip"));
            if (result.downloadUnity) {
                result.bundled = bundledUnityLibs(context, unityBase) != null;
                if (result.bundled) {
                    result.downloadUnity = false;
                }
            }
            return result;
        } catch (Exception ignored) {
            result.unpackRuntime = true;
            result.downloadUnity = true;
            return result;
        }
    }

    /**
     * Steps run in a fixed order because unityVersion reads files that the extraction step wrote
     * to game-data. status receives a progress message before each long step, and a missing game
     * becomes an IOException.
     */
    public static RuntimeConfig prepare(Context context, Consumer<String> status) throws Exception {
        ApplicationInfo game;
        try {
            game = context.getPackageManager().getApplicationInfo(GAME, 0);
        } catch (PackageManager.NameNotFoundException missing) {
            throw new IOException("未安装游戏，请先安装后再启动", missing);
        }
        File root = new File(context.getNoBackupFilesDir(), "runtime");
        File bepinex = new File(root, "BepInEx");
        File dotnet = new File(root, "dotnet");
        File data = new File(root, "game-data");
        // Kept in the app's own getDir area rather than under root; it is returned as
        // codeCacheDirectory.
        File nativeCache = new File(context.getDir("native-runtime", Context.MODE_PRIVATE), "game");
        root.mkdirs();
        nativeCache.mkdirs();

        status.accept("准备独立运行环境…");
        File runtimeVersion = new File(root, "runtime.version");
        if (!runtimeVersion.isFile() || !Streams.text(runtimeVersion).equals(RUNTIME_VERSION)) {
            unzip(context.getAssets().open("BepInEx.Android.zip"), bepinex, "");
            unzip(context.getAssets().open("dotnet.zip"), dotnet, "");
            // Written after both archives are unpacked, so a failed unpack is retried on the next
            // run.
            Streams.text(runtimeVersion, RUNTIME_VERSION);
        }
        File hook = new File(bepinex, "plugins/BazaarHelper.Hook.dll");
        hook.getParentFile().mkdirs();
        // Copied on every run regardless of the markers, so a changed asset takes effect without
        // changing RUNTIME_VERSION.
        copy(context.getAssets().open("BazaarHelper.Hook.dll"), hook);

        String signature =
                game.sourceDir
                        + ":"
                        + new File(game.sourceDir).length()
                        + ":"
                        + new File(game.sourceDir).lastModified();
        File gameVersion = new File(root, "game.version");
        if (!gameVersion.isFile() || !Streams.text(gameVersion).equals(signature)) {
            status.accept("提取当前游戏元数据…");
            // Data from the previous game build is removed, together with the loader's interop and
            // cache directories, before the new assets are extracted.
            delete(data);
            delete(new File(bepinex, "interop"));
            delete(new File(bepinex, "cache"));
            List<String> apks = new ArrayList<>();
            apks.add(game.sourceDir);
            // Split APKs are processed after the base APK, so an entry that appears in both takes
            // the split's copy, because copy replaces the target.
            if (game.splitSourceDirs != null) Collections.addAll(apks, game.splitSourceDirs);
            String prefix = "assets/bin/Data/";
            for (String apkPath : apks) {
                try (ZipFile apk = new ZipFile(apkPath)) {
                    Enumeration<? extends ZipEntry> entries = apk.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        if (!entry.getName().startsWith(prefix) || entry.isDirectory()) continue;
                        // safe rejects entry names that resolve outside game-data, such as "../x".
                        File output = safe(data, entry.getName().substring(prefix.length()));
                        copy(apk.getInputStream(entry), output);
                    }
                }
            }
            Streams.text(gameVersion, signature);
        }

        String unityVersion = unityVersion(data);
        File unityLibs = new File(bepinex, "unity-libs");
        unityLibs.mkdirs();
        String unityBase = unityVersion.replaceAll("[a-z].*$", "");
        File unityZip = new File(unityLibs, unityBase + ".zip");
        // An invalid zip is removed first, so it can't be taken for a finished library.
        if (!validUnityZip(unityZip)) {
            unityZip.delete();
            String bundled = bundledUnityLibs(context, unityBase);
            if (bundled != null) {
                Diag.i("runtime", "unity libs from bundle: " + bundled + " for " + unityBase);
                status.accept("解出内置 Unity 运行库…");
                try (InputStream library = context.getAssets().open("unity-libs/" + bundled + ".zip")) {
                    copy(library, unityZip);
                }
            } else {
                status.accept("下载 Unity 运行库（几 MB，建议 Wi-Fi）…");
                try (InputStream library = download("https://unity.bepinex.dev/libraries/" + unityBase + ".zip")) {
                    copy(library, unityZip);
                } catch (IOException first) {
                // Fall back to the nearest older patch release listed on the server.
                unityZip.delete();
                URLConnection index = new URL("https://unity.bepinex.dev/libraries/").openConnection();
                index.setConnectTimeout(15000);
                index.setReadTimeout(20000);
                String listing;
                try (InputStream in = index.getInputStream()) {
                    listing = new String(Streams.read(in, 4 * 1024 * 1024), StandardCharsets.UTF_8);
                }
                String prefix = unityBase.substring(0, unityBase.lastIndexOf('.') + 1);
                // unityBase always holds two dots, because unityVersion only matches
                // year.minor.patch, so lastIndexOf finds the patch separator.
                int wanted = Integer.parseInt(unityBase.substring(unityBase.lastIndexOf('.') + 1));
                Matcher versions = Pattern.compile(Pattern.quote(prefix) + "(\\d+)\\.zip").matcher(listing);
                int fallback = -1;
                while (versions.find()) {
                    int value = Integer.parseInt(versions.group(1));
                    if (value <= wanted) fallback = Math.max(fallback, value);
                }
                if (fallback < 0) throw first;
                String substitute = prefix + fallback;
                try (InputStream library =
                        download("https://unity.bepinex.dev/libraries/" + substitute + ".zip")) {
                    copy(library, unityZip);
                }
                }
            }
        }
        // Checks the result of whichever source was used: the bundled asset, the exact download or
        // the fallback.
        if (!validUnityZip(unityZip)) {
            unityZip.delete();
            throw new IOException("Unity 运行库不完整，请重试");
        }
        File bepinexConfig = new File(bepinex, "config/BepInEx.cfg");
        // (?m) lets ^ and $ match each line, so only the UnityBaseLibrariesSource line is
        // replaced. It is set to the same library server, with a {VERSION} placeholder.
        String config =
                Streams.text(bepinexConfig)
                        .replaceAll(
                                "(?m)^UnityBaseLibrariesSource\\s*=.*$",
                                "UnityBaseLibrariesSource = "
                                        + "https://unity.bepinex.dev/libraries/{VERSION}.zip");
        Streams.text(bepinexConfig, config);
        // All paths are absolute; the game's native library directory is passed through unchanged.
        RuntimeConfig result = new RuntimeConfig();
        result.gameLibraryDirectory = game.nativeLibraryDir;
        result.appLibraryDirectory = context.getApplicationInfo().nativeLibraryDir;
        result.appDataDirectory = new File(root, "app-data").getAbsolutePath();
        new File(result.appDataDirectory).mkdirs();
        result.codeCacheDirectory = nativeCache.getAbsolutePath();
        result.bepInExDirectory = bepinex.getAbsolutePath();
        result.dotnetDirectory = dotnet.getAbsolutePath();
        result.unityDataDirectory = data.getAbsolutePath();
        result.unityVersion = unityVersion;
        status.accept("环境就绪，正在生成游戏代理（首次较慢，请保持前台）…");
        return result;
    }

    /**
     * Tries the three candidate files in order and reads up to 512 bytes from the first one that
     * exists. ISO-8859-1 maps each byte to one char, so binary data can't break decoding. The
     * pattern needs a four-digit year, minor, patch, one of a/b/f/p and a build, e.g.
     * "2022.3.21f1". A file without a match falls through to the next candidate.
     */
    private static String unityVersion(File data) throws IOException {
        for (String name : new String[] {"globalgamemanagers", "data.unity3d", "mainData"}) {
            File file = new File(data, name);
            if (!file.isFile()) continue;
            byte[] buffer = new byte[512];
            int read;
            try (InputStream in = new FileInputStream(file)) {
                read = in.read(buffer);
            }
            if (read < 0) continue;
            Matcher matcher =
                    Pattern.compile("\\d{4}\\.\\d+\\.\\d+[abfp]\\d+")
                            .matcher(new String(buffer, 0, read, StandardCharsets.ISO_8859_1));
            if (matcher.find()) return matcher.group();
        }
        throw new IOException("无法识别 Unity 版本");
    }

    /**
     * Returns the base version if its Unity libs ship as an asset under unity-libs/, otherwise null.
     */
    private static String bundledUnityLibs(Context context, String base) {
        // An IOException counts as not bundled. The match returns base itself, so the asset path
        // is unity-libs/<base>.zip.
        try {
            for (String name : context.getAssets().list("unity-libs")) {
                if (name.equals(base + ".zip")) return base;
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * 15 s connect timeout and 60 s read timeout; the caller owns and closes the returned stream.
     */
    private static InputStream download(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        return connection.getInputStream();
    }

    /**
     * A file counts as valid only if it opens as a zip and holds at least one entry ending in
     * ".dll"; a truncated or corrupt zip fails to open and returns false.
     */
    private static boolean validUnityZip(File file) {
        if (!file.isFile()) return false;
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements())
                if (entries.nextElement().getName().endsWith(".dll")) return true;
        } catch (IOException ignored) {
        }
        return false;
    }

    private static File safe(File root, String name) throws IOException {
        File result = new File(root, name);
        // The separator is appended so that a sibling such as "/r2" doesn't pass as inside "/r"; a
        // name that resolves to root itself is also rejected.
        String parent = root.getCanonicalPath() + File.separator;
        if (!result.getCanonicalPath().startsWith(parent))
            throw new IOException("无效归档路径");
        return result;
    }

    /**
     * Directory entries are skipped, because each file's parent directories are created as needed.
     * Existing files are overwritten. Closing the ZipInputStream also closes source.
     */
    private static void unzip(InputStream source, File root, String ignored) throws IOException {
        root.mkdirs();
        try (ZipInputStream in = new ZipInputStream(source)) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                File file = safe(root, entry.getName());
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    Streams.transfer(in, out);
                }
            }
        }
    }

    /**
     * Takes ownership of source and closes it. The data goes to "<target>.tmp" and is synced to
     * disk before the move replaces target, so a partly written file is left only under the .tmp
     * name.
     */
    private static void copy(InputStream source, File target) throws IOException {
        target.getParentFile().mkdirs();
        File temporary = new File(target.getPath() + ".tmp");
        try (InputStream in = source;
                FileOutputStream out = new FileOutputStream(temporary)) {
            Streams.transfer(in, out);
            out.getFD().sync();
        }
        Files.move(
                temporary.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Deletes depth-first, because Files.delete fails on a non-empty directory. A missing path
     * does nothing, and any other failure throws.
     */
    private static void delete(File file) throws IOException {
        if (!file.exists()) return;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null)
                for (File child : children) delete(child);
        }
        Files.delete(file.toPath());
    }
}
