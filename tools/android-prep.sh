#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml):
#  1. unpacks every AAR listed by maven-dependency-plugin (target/aars-main.txt, target/aars-all.txt)
#     into target/aar/, and puts its classes on the main or test class path;
#  2. runs Debian's aapt once over src/main/res plus every AAR's res, writing R.java for the app and
#     each library package and target/app.ap_ (the resource APK Robolectric reads);
#  3. compiles the R classes into target/classes and writes Robolectric's test_config.properties.
set -euo pipefail
trap 'echo "android-prep.sh: failed at line $LINENO" >&2' ERR

cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

split() { tr ':' '\n' < "$1" | { grep -v '^$' || true; }; }
main_aars=$(split "$T/aars-main.txt")
all_aars=$(split "$T/aars-all.txt")

res_args=()
packages=()
for aar in $all_aars; do
  name=$(basename "$(dirname "$(dirname "$aar")")").$(basename "$aar" .aar)
  dir="$T/aar/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if grep -qxF "$aar" <<< "$main_aars"; then out="$T/classes"; else out="$T/test-classes"; fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  if [ -d "$dir/res" ]; then
    # aapt 10 knows neither android:lStar (API 31) nor aapt2's short <id name=".."/> form.
    find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/app.ap_"

# androidx.core reads R.styleable.ColorStateListItem_android_lStar; alias it to the library's lStar.
for r in $(find "$T/generated-sources/r" -name R.java); do
  grep -q 'ColorStateListItem_android_lStar' "$r" && continue
  idx=$({ grep -o 'int ColorStateListItem_lStar = [0-9]*' "$r" || true; } | head -n 1 | sed 's/.*= //')
  if [ -n "$idx" ]; then
    sed -i "0,/public static final int ColorStateListItem_lStar = /s//public static final int ColorStateListItem_android_lStar = $idx;\n        &/" "$r"
  fi
done
javac -nowarn --release 17 -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.sytevel.reader
EOF
