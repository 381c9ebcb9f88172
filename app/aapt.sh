#!/usr/bin/env bash
# Compiles the manifest and resources with Debian's aapt: R into target/generated-sources/r,
# the resource package into target/resources.ap_ (Robolectric reads it, see test_config.properties).
set -e
cd "$(dirname "$0")"
main=../src/main
args=(-S "$main/res")
for res in ../aars/target/aars/*/res; do
    [ -n "$(ls -A "$res")" ] && args+=(-S "$res")
done
[ -d "$main/assets" ] && args+=(-A "$main/assets")
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(cat ../aars/target/aars/packages)" \
    -J target/generated-sources/r -F target/resources.ap_
