#!/usr/bin/env bash
# Unpacks the AARs and jars that Maven copied to target/libs and links the app's, Capacitor's and
# the AARs' resources with Debian's aapt 1 into target/resources.ap_, with an R for each library
# package whose code reads its R. The app's own R is src/main/java/com/lorlaza/watch/R.java.
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
out=target
res=(-S src/main/res -S "$cap/res")
pacotes=com.getcapacitor.android
mkdir -p "$out/classes" "$out/generated-sources/r"
for lib in "$out"/libs/*.jar; do
  unzip -qo "$lib" -d "$out/classes"
done
for aar in "$out"/libs/*.aar; do
  dir="$out/libs/$(basename "$aar" .aar)"
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
  if [ -d "$dir/res" ]; then
    # aapt 1 knows no <id name="…"/>, and Debian's framework (API 29) has no android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pacotes+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -A "$cap/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$pacotes"
rm -f "$out/generated-sources/r/com/lorlaza/watch/R.java"
