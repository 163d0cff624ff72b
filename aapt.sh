#!/usr/bin/env bash
# Links src/main/res with the resources of the AAR libraries (copied to target/aar by Maven) using
# Debian's aapt, against the framework resources of android-all 14; compiles the R classes and
# unpacks the libraries' classes into target/classes; builds the native library stand-in.
set -e
T=target
rm -rf $T/aar-x $T/gen; mkdir -p $T/aar-x $T/gen $T/classes $T/fw
(cd $T/fw && unzip -q -o ../android-all-14.jar AndroidManifest.xml resources.arsc && rm -f ../framework-res.apk && zip -q -0 ../framework-res.apk AndroidManifest.xml resources.arsc)
S=""; P=""
for f in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$f" .aar); mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qq -o "$d/classes.jar" -d $T/classes
  [ -d "$d/res" ] && S="$S -S $d/res"
  [ -s "$d/R.txt" ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
rm -f $T/classes/META-INF/MANIFEST.MF
# forms that Debian's aapt (1) does not take
find $T/aar-x -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="android:#<attr name="android:#g; s#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen">\2</item>#g' {} +
find $T/aar-x -path '*/res/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I $T/framework-res.apk -J $T/gen --extra-packages "${P#:}" -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
mkdir -p $T/classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=app.brareto.vpn\n' \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/classes/com/android/tools/test_config.properties
gcc -shared -fPIC -o $T/libmedia_multi_line_vand.so stubs/jni/media_multi_line_vand.c
