#!/usr/bin/env bash
# Called by pom.xml at generate-sources: Maven puts no AAR on a class path, so this unpacks the
# AARs it resolved (classes into target/classes, test-only ones into target/test-classes), links
# the app's and the AARs' resources with Debian's aapt into target/p1registro.apk (the R classes of
# the AAR packages go to target/generated-sources/aapt) and tells Robolectric where they are.
set -euo pipefail
T=target W=target/aar FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$W" && mkdir -p "$W" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"
main=" $(tr ':' ' ' < "$T/aar-main.txt") "
res=() pkgs=()
for aar in $(tr ':' ' ' < "$T/aar-test.txt"); do
  d="$W/$(basename "$aar" .aar)" dest="$T/test-classes"
  [[ "$main" == *" $aar "* ]] && dest="$T/classes"
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
  if [ -d "$d/res" ]; then
    # Debian's aapt rejects the <id name="x"/> shorthand
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# android:lStar and android:dataExtractionRules (API 31) are unknown to framework-res.apk (API 29):
# a tiny package declares them with the ids android-all 15 gives
mkdir -p "$W/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$W/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/>
<attr name="dataExtractionRules" format="reference"/><public type="attr" name="dataExtractionRules" id="0x0101063e"/></resources>' > "$W/lstar/res/values/attrs.xml"
aapt package -f -x -M "$W/lstar/AndroidManifest.xml" -S "$W/lstar/res" -F "$W/lstar.apk"
aapt package -f -m --auto-add-overlay --non-constant-id \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$FW" -I "$W/lstar.apk" \
  -J "$T/generated-sources/aapt" -F "$T/p1registro.apk"
# The app keeps its own R.java (src/main/java); res/values/public.xml pins its ids
rm -f "$T/generated-sources/aapt/com/example/p1registro/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/p1registro.apk
android_custom_package=com.example.p1registro
PROPS
