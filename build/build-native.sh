#!/usr/bin/env bash
# Builds the JNI stand-in for the native library CUEEngine from stubs/engine/*.c into
# <out dir>/libCUEEngine.so (loaded through -Djava.library.path, see surefire's argLine in pom.xml).
# Skipped while stubs/engine has no C source.
#
# Usage: build/build-native.sh <out dir> [java home]
set -euo pipefail
cd "$(dirname "$(realpath "$0")")/.."   # the project root

OUT=${1:-target/native}
JDK=${2:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}}
LIB=$OUT/libCUEEngine.so

shopt -s nullglob
SOURCES=(stubs/engine/*.c)
if [ ${#SOURCES[@]} -eq 0 ]; then
  echo "build-native: no stubs/engine/*.c yet, $LIB not built"
  exit 0
fi

# rebuild only when a source or header is newer than the library
if [ -f "$LIB" ] && [ -z "$(find stubs/engine -newer "$LIB" -type f)" ]; then exit 0; fi

mkdir -p "$OUT"
gcc -shared -fPIC -O2 -Wall \
  -I"$JDK/include" -I"$JDK/include/linux" -Istubs/engine \
  -o "$LIB" "${SOURCES[@]}"
echo "build-native: built $LIB"
