#!/usr/bin/env bash
# Run by Maven (generate-sources) in target/: unpacks each AAR that Maven copied, puts its classes
# on the compile and test class paths, and runs Debian's aapt to make R (for the app and each
# library package with resources) and the resources package that Robolectric loads.
# Arguments: project base dir, framework-res.apk.
set -e
base=$1; framework=$2

unpack() {
    for f in $1/*.aar; do
        [ -f "$f" ] || continue
        d=aar/$(basename $f .aar)
        mkdir -p $d $2
        (cd $d && unzip -qo ../../$f)
        for j in $d/classes.jar $d/libs/*.jar; do
            # unzip says 11 when a jar holds nothing but META-INF
            [ ! -f $j ] || unzip -qqo $j -x 'META-INF/*' -d $2 || [ $? = 11 ]
        done
    done
}
unpack aar-files classes
unpack test-aar-files test-classes

res=""; pkgs=""
for f in aar-files/*.aar; do
    d=aar/$(basename $f .aar)
    [ -d $d/res ] || continue
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([a-zA-Z0-9_.]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done

rm -rf generated-sources/aapt
mkdir -p generated-sources/aapt
aapt package -f -m --auto-add-overlay -J generated-sources/aapt \
    -M $base/src/main/AndroidManifest.xml -S $base/src/main/res $res -A $base/src/main/assets \
    -I $framework --extra-packages ${pkgs#:} -F resources.ap_
# The app's Manifest.java is in src/main/java; aapt's copies would duplicate it.
find generated-sources/aapt -name Manifest.java -delete

mkdir -p test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.syrefen.towniemeeting\n' \
    $PWD/resources.ap_ $base/src/main/AndroidManifest.xml > test-classes/com/android/tools/test_config.properties
