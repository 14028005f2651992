#!/bin/bash
# Links the app's resources with Debian's aapt: R for the app and for each AAR package that has
# resources, and the resource apk that Robolectric loads (see src/test/resources). Each AAR's
# classes.jar is unpacked into target/classes, since Maven puts no AAR on a class path.
set -e
T=target
rm -rf $T/aar-x && mkdir -p $T/aar-x $T/classes $T/generated-sources/r
S=(-S src/main/res)
P=()
for aar in $T/aars/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*' 2>/dev/null; fi
    if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
        S+=(-S "$d/res")
        P+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${S[@]}" \
    --extra-packages "$(IFS=:; echo "${P[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_
