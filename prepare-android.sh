#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that Maven copied to target/aars into
# target/classes, and runs aapt over the app's resources, the splash screen's and the AARs',
# making the R classes and target/resources.ap_ (read by Robolectric).
set -euo pipefail
cd "$(dirname "$0")"
aars=target/aars
gen=target/generated-sources/aapt
splash=node_modules/react-native-splash-screen/android/src/main
rm -rf "$aars/x" "$gen"
mkdir -p "$aars/x/splash" "$gen/org/devio/rn/splashscreen" target/classes

# The splash library's refs.xml aliases layout/launch_screen and would hide the app's own layout.
cp -r "$splash/res" "$aars/x/splash/"
rm "$aars/x/splash/res/values/refs.xml"
cp "$splash/java/org/devio/rn/splashscreen/SplashScreen.java" "$gen/org/devio/rn/splashscreen/"
res=(-S src/main/res -S "$aars/x/splash/res")
packages=org.devio.rn.splashscreen

for aar in "$aars"/*.aar; do
    dir="$aars/x/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 rejects <id name="x"/> in values.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "$packages" -F target/resources.ap_
