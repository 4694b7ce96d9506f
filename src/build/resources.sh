#!/usr/bin/env bash
# Build step run by maven-antrun-plugin with the project's AAR files as arguments:
# unpacks each AAR, puts its classes into target/classes, and compiles the app's res with
# the AARs' res through Debian's aapt into target/townsquare.ap_ (the resource apk that
# Robolectric loads), with the AARs' R classes compiled beside them.
set -euo pipefail
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf target/aar target/gen target/android-ext
mkdir -p target/aar target/gen target/classes

res=() packages=()
for aar in "$@"; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 knows no <id name="..."/> shorthand.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done

# framework-res.apk is API 29; the AARs name five newer framework attributes, declared here
# under their API-35 ids in a small apk for package "android".
ext=target/android-ext
mkdir -p $ext/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
    > $ext/AndroidManifest.xml
{
    echo '<resources>'
    while read -r name format id; do
        echo "<attr name=\"$name\" format=\"$format\"/><public type=\"attr\" name=\"$name\" id=\"$id\"/>"
    done <<'ATTRS'
lStar float 0x01010647
windowSplashScreenBackground color 0x0101062c
windowSplashScreenAnimatedIcon reference 0x0101062d
windowSplashScreenAnimationDuration integer 0x0101062e
windowSplashScreenIconBackgroundColor color 0x01010630
ATTRS
    echo '</resources>'
} > $ext/res/values/attrs.xml
aapt package -f -x -M $ext/AndroidManifest.xml -S $ext/res -I $framework -F target/android-ext.apk

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I $framework -I target/android-ext.apk -J target/gen \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/townsquare.ap_

# The hand-written R.java stays the app's R; only the libraries' R classes are compiled.
rm -rf target/gen/org/midetia
find target/gen -name R.java -print0 | xargs -0 javac -nowarn -encoding UTF-8 -d target/classes
