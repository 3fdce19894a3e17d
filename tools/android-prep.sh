#!/usr/bin/env bash
# Android part of the Maven build (phase generate-sources): unpacks the AARs that Maven resolved, copies their
# classes into target/classes (test-only AARs into target/test-classes), rewriting the old android.support
# references of two pre-AndroidX libraries (tools/Jetify.java), and runs Debian's aapt, which makes R.java for the
# app and the libraries and the resource package that Robolectric loads (target/test-classes/.../test_config.properties).
set -euo pipefail
base=$1; pkg=$2
target=$base/target
fwres=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
if ! command -v aapt >/dev/null || [ ! -f "$fwres" ]; then
  echo "aapt or $fwres missing: apt-get install -y aapt android-framework-res" >&2; exit 1
fi
java=${JAVA_HOME:+$JAVA_HOME/bin/}java
rm -rf "$target/aar" "$target/generated-sources/r" "$target/generated-sources/r-libs"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/generated-sources/r-libs"
asm=$(ls "$target"/tools/asm-*.jar | tr '\n' ':')

unpack() { # $1 = path list file, prints the unpacked dirs
  tr ':' '\n' < "$1" | while read -r f || [ -n "$f" ]; do
    [ -n "$f" ] || continue
    v=$(basename "$(dirname "$f")"); a=$(basename "$(dirname "$(dirname "$f")")")
    g=$(basename "$(dirname "$(dirname "$(dirname "$f")")")")
    d=$target/aar/$g.$a-$v
    unzip -q -o "$f" -d "$d"
    [ ! -d "$d/res" ] || find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' {} +
    echo "$d"
  done
}
main_dirs=$(unpack "$target/aar-main.path")
test_dirs=$(unpack "$target/aar-test.path")

jars() { for d in $1; do [ ! -f "$d/classes.jar" ] || echo "$d/classes.jar"; ls "$d"/libs/*.jar 2>/dev/null || true; done; }
"$java" -cp "$asm" "$base/tools/Jetify.java" "$target/classes" $(jars "$main_dirs")
[ -z "$test_dirs" ] || "$java" -cp "$asm" "$base/tools/Jetify.java" "$target/test-classes" $(jars "$test_dirs")

res_args=(); pkgs=()
for d in $main_dirs; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ "$p" = androidx.cardview ] || pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=(); [ ! -d "$base/src/main/assets" ] || assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-crunch --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$fwres" -J "$target/generated-sources/r" --custom-package "$pkg" --extra-packages "$extra" \
  -F "$target/resources.ap_"
app_r=$target/generated-sources/r/${pkg//.//}/R.java
find "$target/generated-sources/r" -name R.java ! -path "$app_r" | while read -r r; do
  rel=${r#"$target/generated-sources/r/"}; mkdir -p "$target/generated-sources/r-libs/$(dirname "$rel")"
  mv "$r" "$target/generated-sources/r-libs/$rel"
done
cfg=$target/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<CFG
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=$pkg
CFG
