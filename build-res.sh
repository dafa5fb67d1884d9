#!/usr/bin/env bash
# Run by Maven (generate-sources): Maven puts no AAR on a class path, so their classes go to
# target/classes; Debian's aapt packs all resources into target/app.apk for Robolectric and writes
# the libraries' R classes. The app's own R is the committed src/main/java/com/midanex/app/R.java.
set -e
capacitor=node_modules/@capacitor/android/capacitor/src/main
cd "$(dirname "$0")"
rm -rf target/gen && mkdir -p target/gen target/classes
res= packages=
for aar in target/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d target/classes
  [ ! -d "$d/res" ] || res="$res -S $d/res"
  packages="$packages:$(grep -o 'package="[^"]*' "$d/AndroidManifest.xml" | cut -c10-)"
done
# aapt v1 knows neither aapt2's <id name="x"/> nor API 31's android:lStar.
sed -i 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|; /android:lStar/d' target/aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -S $capacitor/res \
  -A $capacitor/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J target/gen -F target/app.apk --extra-packages com.getcapacitor.android$packages
rm target/gen/com/midanex/app/R.java
