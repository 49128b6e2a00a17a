// Stand-in for React Native, which is not served here and whose JavaScript engine cannot run here:
// the autolinked packages, none here.
package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public List<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
