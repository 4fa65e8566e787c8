#!/usr/bin/env bash
# The Android steps that Maven has no plugin for, run by pom.xml at generate-sources:
# unpacks the AARs' classes, links all resources with Debian's aapt2 into one resource apk
# (keeping the ids of the two committed R classes) and generates the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
CAP=node_modules/@capacitor/android/capacitor/src/main
T=target
rm -rf "$T/aar" "$T/flat" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/flat" "$T/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

# AAR classes go on the class path; test AARs (Robolectric's) only on the test class path.
libs=() packages=()
for aar in "$T"/aars/*.aar "$T"/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar); dir="$T/aar/$name"
  unzip -qo "$aar" -d "$dir"
  case "$aar" in "$T"/test-aars/*) classes="$T/test-classes" ;; *) classes="$T/classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  case "$aar" in "$T"/test-aars/*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
    libs+=("$T/flat/$name.zip")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # The committed androidx.coordinatorlayout.R stays: no R class is generated over it.
    [ "$pkg" = androidx.coordinatorlayout ] || packages+=("$pkg")
  fi
done
aapt2 compile --dir "$CAP/res" -o "$T/flat/capacitor.zip"
aapt2 compile --dir src/main/res -o "$T/flat/app.zip"

# Stable ids from the committed R classes: every field but the styleables, a style's '_' as '.'.
awk '/static final class/ { type = $5 }
     /static int [A-Za-z0-9_]+ *=/ && type != "styleable" {
       line = $0; sub(/.*static int /, "", line); sub(/;.*/, "", line); gsub(/ /, "", line)
       split(line, kv, "="); name = kv[1]
       if (type == "style") gsub(/_/, ".", name)
       id = kv[2] ~ /^0x/ ? kv[2] : sprintf("0x%08x", kv[2])
       print "com.miritec.hub.mobile:" type "/" name " = " id }' \
  src/main/java/com/miritec/hub/mobile/R.java src/main/java/androidx/coordinatorlayout/R.java \
  > "$T/stable-ids.txt"

cp -r "$CAP/assets/." src/main/assets/. "$T/assets/"
# Libraries first, then Capacitor, then the app, each overlaying the ones before it, so the
# app's bridge_layout_main wins over Capacitor's.
overlays=()
for f in "${libs[@]:1}" "$T/flat/capacitor.zip" "$T/flat/app.zip"; do overlays+=(-R "$f"); done
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$T/resources.ap_" -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
  -A "$T/assets" --auto-add-overlay --stable-ids "$T/stable-ids.txt" --emit-ids "$T/emitted-ids.txt" \
  --java "$T/generated-sources/r" --custom-package com.getcapacitor.android \
  --extra-packages "$extra" --non-final-ids "${libs[0]}" "${overlays[@]}"
rm -f "$T/generated-sources/r/com/miritec/hub/mobile/R.java" \
  "$T/generated-sources/r/androidx/coordinatorlayout/R.java"

missing=$(grep -vxFf "$T/emitted-ids.txt" "$T/stable-ids.txt" || true)
if [ -n "$missing" ]; then
  echo "These ids of the committed R classes are not in the resource table:" >&2
  echo "$missing" >&2
  exit 1
fi
