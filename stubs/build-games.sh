#!/usr/bin/env bash
# Builds the files that the gateway replacement (stubs/java/stubs/GatewayServer.java) serves, into target/stubs/:
# a real .apk per manifest in stubs/games/ (Debian's aapt2), dragonisle.xapk (the game's apk and its OBB under
# Android/obb/<package>/) and pixelfarm.apks (base.apk and a config split), zipped with the JDK's jar tool.
# Called at the end of tools/aapt.sh.
set -euo pipefail
cd "$(dirname "$0")/.."
AAPT2=/usr/lib/android-sdk/build-tools/debian/aapt2
FW=/usr/share/android-framework-res/framework-res.apk
OUT=$PWD/target/stubs
rm -rf "$OUT"
mkdir -p "$OUT/xapk/Android/obb/com.stubgames.dragonisle" "$OUT/apks"
for manifest in stubs/games/*/AndroidManifest.xml; do
  "$AAPT2" link -o "$OUT/$(basename "$(dirname "$manifest")").apk" -I "$FW" --manifest "$manifest"
done
cp "$OUT/dragonisle.apk" "$OUT/xapk/com.stubgames.dragonisle.apk"
for i in $(seq 512); do echo "Dragon Isle game data, block $i"; done \
  > "$OUT/xapk/Android/obb/com.stubgames.dragonisle/main.12.com.stubgames.dragonisle.obb"
jar cfM "$OUT/dragonisle.xapk" -C "$OUT/xapk" .
cp "$OUT/pixelfarm.apk" "$OUT/apks/base.apk"
cp "$OUT/pixelfarm-xxhdpi.apk" "$OUT/apks/split_config.xxhdpi.apk"
jar cfM "$OUT/pixelfarm.apks" -C "$OUT/apks" .
