#!/bin/sh
# Builds the stand-in tty library libportio.so (portio.c) into the folder $1 with the JNI headers
# of the JDK at $2 (java.home). Without a C compiler it says so and builds nothing.
out=${1:-target/native}
jdk=${2:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
command -v cc >/dev/null 2>&1 || { echo "portio: no C compiler, the curses terminal is not built"; exit 0; }
mkdir -p "$out" || exit 1
exec cc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libportio.so" "$(dirname "$0")/portio.c"
