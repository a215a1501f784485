#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# into target/aar, puts their classes on the class paths, and compiles src/main/res, the assets and
# every AAR's res with Debian's aapt into target/ave-resources.apk, writing R.java for
# com.midefen.apps.xvf and the libraries (com.midefen.apps.ave keeps its own R.java).
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
t=target
rm -rf $t/aar/res $t/aar/classes-test $t/generated-sources/r
mkdir -p $t/aar/res $t/aar/classes-test $t/classes $t/generated-sources/r
res_args=(-S src/main/res)
packages=()

unpack_classes() { # aar, destination folder
  local tmp
  tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$2"
  done
  rm -rf "$2/META-INF"
  rm -rf "$tmp"
}

for aar in $t/aar/main/*.aar; do
  name=$(basename "$aar" .aar)
  unpack_classes "$aar" $t/classes
  if unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
    unzip -q -o "$aar" 'res/*' -d $t/aar/res/"$name"
    res_args+=(-S $t/aar/res/"$name"/res)
  fi
  if [ -n "$(unzip -p "$aar" R.txt 2>/dev/null)" ]; then
    packages+=("$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)")
  fi
done
for aar in $t/aar/test/*.aar; do unpack_classes "$aar" $t/aar/classes-test; done

# aapt v1 knows neither android:lStar (API 31, unknown to the Debian framework) nor the short
# <id name="x"/> form: declare lStar as a local float attribute and spell ids as items.
find $t/aar/res -name '*.xml' -path '*values*' -print0 | xargs -0 sed -i \
  -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
  -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g'

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
  -I "$framework" -F $t/ave-resources.apk -J $t/generated-sources/r -m \
  --custom-package com.midefen.apps.xvf --extra-packages "$(IFS=:; echo "${packages[*]}")"
