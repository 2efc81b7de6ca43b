#!/usr/bin/env bash
# Run by Maven at generate-sources (see pom.xml): unpacks the AARs that maven-dependency-plugin copied into
# target/aar, puts their classes into target/classes, makes R.java for the app and every library with aapt,
# writes Robolectric's test_config.properties and builds the native library of VideoTranscoder.
set -euo pipefail
cd "$(dirname "$0")/.."
target=${1:-$PWD/target}
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/unpacked" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/unpacked/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        touch "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" \
    --extra-packages "$extra" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_custom_package=com.calvivia.messenger
EOF

if [ -f stubs/native/build.sh ]; then
    bash stubs/native/build.sh "$target/native"
fi

if [ -f stubs/server/package-lock.json ] && [ ! stubs/server/node_modules/.package-lock.json -nt stubs/server/package-lock.json ]; then
    (cd stubs/server && npm ci --no-audit --no-fund --loglevel=error)
fi
