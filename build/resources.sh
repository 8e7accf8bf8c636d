#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs copied to target/aar and target/aar-test,
# compiles every res folder with aapt2 and links them into target/resources.apk, the resource
# apk that Robolectric loads. aapt2 writes the R classes of Capacitor and of each library;
# com.valnorix.recepcion.R and androidx.coordinatorlayout.R stay as committed, and their ids are
# pinned in the table with --stable-ids read from those two files.
set -euo pipefail
cap=$1 t=target
rm -rf $t/aapt $t/generated-sources/r
mkdir -p $t/aapt $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
  name=$(basename $aar .aar) out=$t/classes
  case $aar in $t/aar-test/*) [ -e $t/aar/$name.aar ] && continue; out=$t/test-classes;; esac
  d=$t/aapt/$name
  unzip -qo $aar -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -e $j ] && unzip -qo $j -d $out; done
  [ $out = $t/classes ] || continue
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then aapt2 compile --dir $d/res -o $d.zip; res+=(-R $d.zip); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  [ "$p" = androidx.coordinatorlayout ] || pkgs+=($p)
done
aapt2 compile --dir $cap/res -o $t/aapt/capacitor.zip
aapt2 compile --dir src/main/res -o $t/aapt/app.zip
awk '/static final class/ { type = $5 }
     $3 == "int" && type != "styleable" {
       name = $4; if (type == "style") gsub(/_/, ".", name)
       printf "com.valnorix.recepcion:%s/%s = 0x%08x\n", type, name, $6 }' \
  src/main/java/com/valnorix/recepcion/R.java src/main/java/androidx/coordinatorlayout/R.java \
  > $t/aapt/stable-ids.txt
aapt2 link -o $t/resources.apk -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${res[@]}" -R $t/aapt/capacitor.zip -R $t/aapt/app.zip \
  -A $cap/assets -A src/main/assets --java $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  --stable-ids $t/aapt/stable-ids.txt
