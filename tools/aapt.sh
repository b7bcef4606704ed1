#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks each AAR that the dependency plugin copied to
# target/aar, puts its classes where javac and surefire see them, and links the app's resources with
# the AARs' through Debian's aapt2 into target/aapt/resources.ap_ and every package's R class.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
AAPT2=/usr/lib/android-sdk/build-tools/debian/aapt2
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aapt" "$T/generated-sources/r" "$T/aar-classes"
mkdir -p "$T/aapt/flat" "$T/aapt/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
pkgs=(); libs=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aapt/aar/$name
  unzip -qo "$aar" -d "$dir"
  dest=$T/aar-classes; [[ $name == test-* ]] && dest=$T/test-classes   # androidx.test, for the tests only
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qo "$jar" -d "$dest" -x 'META-INF/*' '*module-info.class' 2>/dev/null || [ $? = 11 ]; }
  done
  [[ $name == test-* ]] && continue
  pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    "$AAPT2" compile --dir "$dir/res" -o "$T/aapt/flat/$name.zip"
    libs+=(-R "$T/aapt/flat/$name.zip")
  fi
done
cp -r "$T/aar-classes/." "$T/classes/"
echo "${pkgs[*]}" > "$T/aapt/packages.txt"
"$AAPT2" compile --dir src/main/res -o "$T/aapt/flat/app.zip"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
"$AAPT2" link -o "$T/aapt/resources.ap_" -I "$FW" --manifest src/main/AndroidManifest.xml \
  --java "$T/generated-sources/r" --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  "${libs[@]}" -R "$T/aapt/flat/app.zip" "${assets[@]}"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/aapt/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dalvolin.dreambox
PROPS
bash stubs/build-games.sh
