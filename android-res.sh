#!/usr/bin/env bash
# Run by mvn at generate-sources, after the AARs are copied to target/aar: installs Capacitor Android
# from npm, puts the AARs' classes on the class paths (target/classes), and links every resource with
# Debian's aapt into the R classes (target/r) and the resource APK that Robolectric reads, with
# Capacitor's assets and the test app's capacitor.plugins.json.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d $cap ] || npm ci --no-audit --no-fund
t=$PWD/target
rm -rf $t/aars
mkdir -p $t/aars $t/classes $t/r $t/test-classes/com/android/tools
pkgs=com.getcapacitor.android
res="-S $cap/res"
for aar in $t/aar/*.aar; do
  d=$t/aars/$(basename $aar .aar)
  unzip -qo $aar -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $t/classes; done
  [ -s $d/R.txt ] && pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  if [ -d $d/res ]; then
    # Debian's aapt takes no <id name=".."/> and lacks the API 31 attribute android:lStar.
    find $d/res -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' {} +
    res="$res -S $d/res"
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages $pkgs -M src/main/AndroidManifest.xml \
  $res -I /usr/share/android-framework-res/framework-res.apk -A $cap/assets -A src/test/assets -J $t/r -F $t/res.apk
printf '%s\n' android_merged_manifest=$PWD/src/main/AndroidManifest.xml android_resource_apk=$t/res.apk \
  android_custom_package=com.elrevia.bm > $t/test-classes/com/android/tools/test_config.properties
