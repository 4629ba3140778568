#!/usr/bin/env bash
# Run by pom.xml before compiling: puts the classes of the libraries in target/libs on the class
# path, and builds with Debian's aapt the resource apk (app, Capacitor and library resources, with
# the assets) and the R classes of Capacitor and the libraries. The app's own R is the committed one.
set -euo pipefail
cd "$(dirname "$0")"
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/r $T/assets $T/android && mkdir -p $T/classes $T/r $T/assets $T/android/res/values
RES=() PKGS=()
for lib in $T/libs/*.jar; do unzip -qo "$lib" -d $T/classes; done
for aar in $T/libs/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d $T/classes
  [ -d "$d/res" ] || continue
  # aapt 1 knows <item type="id"> but not the newer <id> tag.
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  RES+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# framework-res.apk is Android 10's: this package adds the newer framework attributes that the
# libraries' resources name, at their real ids.
echo '<manifest package="android"/>' > $T/android/AndroidManifest.xml
cat > $T/android/res/values/public.xml <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <attr name="windowSplashScreenBackground" format="color"/>
  <attr name="windowSplashScreenAnimatedIcon" format="reference"/>
  <attr name="windowSplashScreenAnimationDuration" format="integer"/>
  <attr name="windowSplashScreenIconBackgroundColor" format="color"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <public type="attr" name="windowSplashScreenBackground" id="0x0101062c"/>
  <public type="attr" name="windowSplashScreenAnimatedIcon" id="0x0101062d"/>
  <public type="attr" name="windowSplashScreenAnimationDuration" id="0x0101062e"/>
  <public type="attr" name="windowSplashScreenIconBackgroundColor" id="0x01010630"/>
</resources>
XML
FW=/usr/share/android-framework-res/framework-res.apk
aapt package -f -x -M $T/android/AndroidManifest.xml -S $T/android/res -F $T/android.apk
cp -r src/main/assets/. $CAP/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $CAP/res "${RES[@]}" \
  -A $T/assets -I $T/android.apk -I $FW -F $T/resources.apk -J $T/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
