/*
 * Holds launch settings for the runtime as public mutable fields: directory paths, a version
 * string, two flags, string arrays and a string map. It implements Parcelable so that a copy can
 * be passed between components under the EXTRA key.
 */
package com.zalrerix.android.runtime;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public final class RuntimeConfig implements Parcelable {
    public static final String EXTRA = "bazaarhelper.runtime.config";

    public String gameLibraryDirectory;
    public String appLibraryDirectory;
    public String appDataDirectory;
    public String codeCacheDirectory;
    public String bepInExDirectory;
    public String dotnetDirectory;
    public String unityDataDirectory;
    public String unityVersion;
    /**
     * Defaults applied on construction; both arrays start empty rather than null.
     */
    public boolean isIl2Cpp2Mono = false;
    public boolean useOriginalLibUnity = true;
    public String[] fusionVariables = new String[0];
    public String[] auxiliaryPluginFolders = new String[0];
    public Map<String, String> il2cppApiMap = new HashMap<>();

    public RuntimeConfig() {
    }

    /**
     * Reads the strings in exactly the order writeToParcel writes them, so adding a field means
     * changing both methods together.
     */
    private RuntimeConfig(Parcel input) {
        gameLibraryDirectory = input.readString();
        appLibraryDirectory = input.readString();
        appDataDirectory = input.readString();
        codeCacheDirectory = input.readString();
        bepInExDirectory = input.readString();
        dotnetDirectory = input.readString();
        unityDataDirectory = input.readString();
        unityVersion = input.readString();
    }

    @Override
    public int describeContents() {
        // Nothing here carries file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel output, int flags) {
        // Only these eight strings are written, so in an object rebuilt from a parcel the flags,
        // arrays and map keep their field initializers.
        output.writeString(gameLibraryDirectory);
        output.writeString(appLibraryDirectory);
        output.writeString(appDataDirectory);
        output.writeString(codeCacheDirectory);
        output.writeString(bepInExDirectory);
        output.writeString(dotnetDirectory);
        output.writeString(unityDataDirectory);
        output.writeString(unityVersion);
    }

    /**
     * Parcelable requires a public static field named CREATOR; the platform uses it to rebuild
     * instances and arrays from parcels.
     */
    public static final Parcelable.Creator<RuntimeConfig> CREATOR = new Parcelable.Creator<RuntimeConfig>() {
        @Override
        public RuntimeConfig createFromParcel(Parcel source) {
            return new RuntimeConfig(source);
        }

        @Override
        public RuntimeConfig[] newArray(int size) {
            return new RuntimeConfig[size];
        }
    };
}
