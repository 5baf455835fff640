#!/bin/sh
# Run by Maven in generate-sources: unpacks the AndroidX .aar files, links their resources with the
# app's into target/res.ap_ (Debian's aapt2 and framework-res.apk) and writes their R classes.
# $1: the app's .aar files, $2: the test-only ones (both ':'-separated).
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r

unpack() { # aar, index, classes dir
    mkdir -p $T/aar/$2
    unzip -q -o "$1" -d $T/aar/$2
    [ -f $T/aar/$2/classes.jar ] && unzip -q -o $T/aar/$2/classes.jar -d $3
    return 0
}

n=0; libs=""; packages=""
for aar in $(echo "$1" | tr ':' ' '); do
    n=$((n + 1))
    unpack "$aar" $n $T/classes
    if [ -d $T/aar/$n/res ] && [ -n "$(ls $T/aar/$n/res)" ]; then
        aapt2 compile --dir $T/aar/$n/res -o $T/aar/$n.flata
        libs="$libs -R $T/aar/$n.flata"
    fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/$n/AndroidManifest.xml | head -n 1)"
done
for aar in $(echo "$2" | tr ':' ' '); do
    n=$((n + 1))
    unpack "$aar" $n $T/test-classes
done

# The ids of src/main/java/.../R.java are kept: each of its fields becomes a stable id.
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; if (type == "style") gsub("_", ".", name)
         printf "com.calmelin.bimanager:%s/%s = 0x%x\n", type, name, $6 }' \
    src/main/java/com/calmelin/bimanager/R.java > $T/stable-ids.txt

aapt2 compile --dir src/main/res -o $T/aar/app.flata
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --auto-add-overlay $libs -R $T/aar/app.flata \
    --extra-packages "${packages#:}" --stable-ids $T/stable-ids.txt \
    --java $T/generated-sources/r -o $T/res.ap_
# the app's own R.java in src/main/java is the one compiled
rm $T/generated-sources/r/com/calmelin/bimanager/R.java
