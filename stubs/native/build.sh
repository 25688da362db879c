#!/bin/sh
# Builds the stand-in libdriviancore_jni.so (see driviancore_jni.c) for this machine's JVM
# (x86_64 or aarch64). Usage: stubs/native/build.sh OUTPUT_DIR
set -eu
out="${1:?usage: $0 OUTPUT_DIR}"
here="$(cd "$(dirname "$0")" && pwd)"
if [ -n "${JAVA_HOME:-}" ] && [ -f "$JAVA_HOME/include/jni.h" ]; then
    jdk="$JAVA_HOME"
else
    jdk="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
[ -f "$jdk/include/jni.h" ] || { echo "jni.h not found under $jdk/include (set JAVA_HOME to a JDK)" >&2; exit 1; }
mkdir -p "$out"
${CC:-gcc} -shared -fPIC -O2 -Wall -Wextra -Werror \
    -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/libdriviancore_jni.so" "$here/driviancore_jni.c"
echo "$out/libdriviancore_jni.so"
