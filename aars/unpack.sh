#!/usr/bin/env bash
# Unzips each AAR in target/aar into target/aars/<name>, and its jars into target/classes.
# Writes target/aars/packages: the packages of the AARs that carry resources, ':'-separated.
set -e
cd target
rm -rf aars && mkdir -p aars classes
packages=()
for aar in aar/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "aars/$name"
    for jar in "aars/$name"/classes.jar "aars/$name"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d classes
    done
    if [ -d "aars/$name/res" ] && [ -n "$(ls -A "aars/$name/res")" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aars/$name/AndroidManifest.xml" | head -1)")
    fi
done
(IFS=:; echo "${packages[*]}") > aars/packages
