#!/bin/bash
# Build step run by Maven (generate-sources): unzips the AARs that maven-dependency-plugin
# copied to target/aar, puts their classes on the class path (target/classes for the app's,
# target/test-classes for those only the tests bring) and runs Debian's aapt over the app's
# resources and the AARs', generating R and the compiled resources that Robolectric reads.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar/x
res=(-S src/main/res)
packages=()
for aar in $T/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/x/$name
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    out=$T/test-classes
    if [ -f "$T/aar/main/$name.aar" ]; then out=$T/classes; fi
    unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
    [ "$out" = $T/classes ] || continue
    [ -s "$dir/R.txt" ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    # androidx.core's R is committed with its own ids: src/main/java/androidx/core/R.java
    if [ "$package" != androidx.core ] && [[ " ${packages[*]:-} " != *" $package "* ]]; then
        packages+=("$package")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
