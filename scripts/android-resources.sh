#!/bin/bash
# Build step (run by maven-antrun-plugin in generate-sources): unpacks the Android archives (.aar) that
# maven-dependency-plugin copied to target/aar, puts their classes into target/classes, and runs Debian's aapt
# over the app's resources and the libraries' resources to make R classes and the resource table Robolectric reads.
# Arguments: <target dir> <wallet: capitec | scantopay> <framework-res.apk>
set -euo pipefail
target="$1"; wallet="$2"; framework="$3"
unpacked="$target/aar-unpacked"
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$unpacked/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt v1 does not read <id name="x"/> in values files
    if [ -d "$dir/res" ]; then
      { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
    fi
    touch "$dir/.done"
  fi
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$target/classes"; fi
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

app_res=(-S src/main/res)
if [ "$wallet" != "capitec" ]; then app_res=(-S "src/main/res-$wallet" -S src/main/res); fi

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" \
  "${app_res[@]}" "${res_args[@]}" \
  -J "$target/generated-sources/r" -F "$target/app.ap_" \
  --extra-packages "$extra"
