#!/usr/bin/env bash
# Android build steps Maven has no plugin for (run from the pom, in generate-sources):
# cordova-android and pdfjs-dist from npm, the AARs' classes and resources, and R with the
# resources .ap_ (what Robolectric reads) made by aapt. Usage: android.sh CORDOVA PDFJS GDX REPO
set -euo pipefail
cordova_version=$1 pdfjs_version=$2 gdx_version=$3 repo=$4
cd "$(dirname "$0")/.."
target=target
npm_dir=$target/npm
mkdir -p "$npm_dir" "$target/classes" "$target/generated-sources/r"

fetch() { # fetch NAME VERSION: the npm package unpacked in target/npm/NAME
  [ -d "$npm_dir/$1" ] && return
  local tgz
  tgz=$(cd "$npm_dir" && npm pack --silent "$1@$2" | tail -n 1)
  mkdir -p "$npm_dir/$1"
  tar -xzf "$npm_dir/$tgz" -C "$npm_dir/$1" --strip-components=1
  rm "$npm_dir/$tgz"
}
fetch cordova-android "$cordova_version"
fetch pdfjs-dist "$pdfjs_version"

# Resources the build brings: pdf.js, libGDX's default shaders
generated_res=$target/generated-res
mkdir -p "$generated_res/raw"
cp "$npm_dir/pdfjs-dist/build/pdf.js" "$generated_res/raw/js_pdf.js"
cp "$npm_dir/pdfjs-dist/build/pdf.worker.js" "$generated_res/raw/js_pdf_worker.js"
cp "$npm_dir/pdfjs-dist/web/compatibility.js" "$generated_res/raw/js_compatibility.js"
gdx_jar=$repo/com/badlogicgames/gdx/gdx/$gdx_version/gdx-$gdx_version.jar
unzip -p "$gdx_jar" com/badlogic/gdx/graphics/g3d/shaders/default.vertex.glsl > "$generated_res/raw/libgdx_default_vertex_shader.glsl"
unzip -p "$gdx_jar" com/badlogic/gdx/graphics/g3d/shaders/default.fragment.glsl > "$generated_res/raw/libgdx_default_fragment_shader.glsl"

# Assets: the app's own and Cordova's cordova.js
rm -rf "$target/assets"
cp -r src/main/assets "$target/assets"
cp "$npm_dir/cordova-android/bin/templates/project/assets/www/cordova.js" "$target/assets/www/cordova.js"

# AARs: classes into the output folder (on every classpath), res and manifest package for aapt
res_args=(-S src/main/res -S "$generated_res")
packages=()
for aar in "$target"/aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res_args[@]}" -A "$target/assets" -J "$target/generated-sources/r" -F "$target/resources.ap_"
