#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class paths
# (target/classes), links the app's and the AARs' resources with aapt into one resource apk,
# generates the AARs' R classes, checks the hand-written com/zenvilix/zoe/R.java against aapt's ids
# and tells Robolectric where the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/aapt" "$T/res-link"
mkdir -p "$T/aar" "$T/generated-sources/aapt" "$T/res-link" "$T/classes" "$T/test-classes/com/android/tools"

# aapt's framework-res.apk is Android 10, which lacks android:lStar (androidx.core >= 1.7 uses it):
# a second framework package declares it under its real id.
L="$T/res-link/lstar"
mkdir -p "$L/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$L/AndroidManifest.xml"
cat > "$L/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$L/AndroidManifest.xml" -S "$L/res" -F "$L/lstar.apk"

RES=()
PKGS=()
for a in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$a" .aar)"
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
    for j in "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt v1 rejects <id name="x"/> in values files.
        find "$d/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        RES+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$FW" -I "$L/lstar.apk" \
    -S src/main/res "${RES[@]}" -A src/main/assets \
    -J "$T/generated-sources/aapt" --extra-packages "$EXTRA" \
    --output-text-symbols "$T/res-link" -F "$T/res-link/resources.ap_" 2>&1 \
    | grep -v 'beyond type entryCount' || true
[ -f "$T/res-link/resources.ap_" ] || { echo "aapt failed"; exit 1; }

# The hand-written R.java stays; every id in it must be the one aapt gave.
rm -f "$T/generated-sources/aapt/com/zenvilix/zoe/R.java"
awk '/class drawable/ {t="drawable"} /class mipmap/ {t="mipmap"}
     /public static int/ { gsub(/;/, ""); print "int " t " " $4 " " $6 }' \
    src/main/java/com/zenvilix/zoe/R.java | while read -r line; do
    grep -qxF "$line" "$T/res-link/R.txt" || { echo "R.java id drifted: $line"; exit 1; }
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/res-link/resources.ap_
android_custom_package=com.zenvilix.zoe
PROPS
