#!/bin/sh
# Builds native-lib (the stand-in JNI library of VideoTranscoder) over Debian's FFmpeg libraries.
# Usage: build.sh OUTDIR (or OUTDIR/libnative-lib.so). Needs gcc, pkg-config and the libav*-dev packages.
set -e
case "$1" in
    *.so) out="$1" ;;
    ?*) out="$1/libnative-lib.so" ;;
    *) echo "usage: $0 OUTDIR" >&2; exit 2 ;;
esac
jdk="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p "$(dirname "$out")"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out" "$(dirname "$0")/native-lib.c" \
    $(pkg-config --cflags --libs libavformat libavcodec libswscale libavutil)
