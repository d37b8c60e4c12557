#!/usr/bin/env bash
# Build step without the Android Gradle plugin: unpacks the AAR dependencies (classes into
# target/classes or, for test-only ones, target/test-classes), then packages the app's and the
# libraries' resources with Debian's aapt into target/resources.ap_ and writes the libraries' R classes.
set -euo pipefail
base=$1; target=$2
aar=$target/aar; gen=$target/generated-sources/aapt
mkdir -p "$aar" "$target/classes" "$target/test-classes" "$gen"
res=(); packages=()
for file in $(find "$target/aar-all" -name '*.aar' | sort); do
  name=$(basename "$file" .aar); dir=$aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$file" -d "$dir"
    # aapt v1 can't read two things in library values
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} + 2>/dev/null || true
  fi
  out=$target/classes
  [ -n "$(find "$target/aar-main" -name "$name.aar")" ] || out=$target/test-classes
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF'
  done
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages "$extra" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_"
# the app's R.java is the given source file
rm -f "$gen/com/jaltenix/gpscontroller/R.java"
