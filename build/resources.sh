#!/usr/bin/env bash
# Build step run by the pom (generate-sources): puts the classes of each unpacked AAR on the
# class path, and links the app's and the AARs' resources with Debian's aapt into R.java and the
# resources apk that Robolectric loads (through com/android/tools/test_config.properties).
set -euo pipefail
framework_res="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
target="$base/target"
classes="$target/classes"
testcp="$target/robolectric"
rm -rf "$target/r-all"
mkdir -p "$classes" "$testcp/com/android/tools" "$target/r-all"

res_args=(-S "$base/src/main/res")
packages=()
for file in "$target"/aars/*.aar; do
  name="$(basename "$file" .aar)"
  aar="$target/aars/$name/"
  rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
  case "$name" in
    # AARs that only the tests use (brought by Robolectric)
    monitor|espresso-idling-resource) dest="$testcp" ;;
    *) dest="$classes" ;;
  esac
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && (cd "$dest" && jar xf "$jar")
  done
  if [ "$dest" = "$classes" ]; then
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
      # Debian's aapt knows <item type="id"> but not the shorter <id> tag
      find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res_args+=(-S "$aar/res")
    fi
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)"
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
rm -rf "$classes/META-INF"

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework_res" -J "$target/r-all" \
  --extra-packages "$extra" -F "$target/resources.ap_"
# The app's R is compiled with the sources; the libraries' R classes go straight to the class
# path, out of the Kotlin compiler's sight (a library package in the sources hides its nested
# classes from it).
app_r=com/calvotro/games/ppball/R.java
mkdir -p "$target/generated-sources/r/$(dirname "$app_r")"
mv "$target/r-all/$app_r" "$target/generated-sources/r/$app_r"
find "$target/r-all" -name R.java > "$target/r-libs.txt"
javac -nowarn -d "$classes" @"$target/r-libs.txt"

mkdir -p "$target/assets"
cat > "$testcp/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=com.calvotro.games.ppball
PROPS
