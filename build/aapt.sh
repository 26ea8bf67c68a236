#!/usr/bin/env bash
# Unpacks the AARs in target/aar into target/classes and makes the resource apk and R classes with Debian's aapt.
set -e
cd target
res=() pkgs=com.getcapacitor.android
for aar in aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -q "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d classes
  done
  if [ -d "$d/res" ]; then
    sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values/*.xml 2>/dev/null || true
    res+=(-S "$d/res")
    pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  fi
done
cap=../node_modules/@capacitor/android/capacitor/src/main
rm -rf gen && mkdir gen
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S ../src/main/res -S $cap/res "${res[@]}" -A ../src/main/assets -A $cap/assets \
  -m -J gen --extra-packages $pkgs -F resources.ap_
rm gen/com/ralrotor/app/R.java
