#!/usr/bin/env bash
# Run by Maven in generate-sources: unzips the classes of the libraries that dependency:copy put in
# target/lib (main ones into target/classes, test ones into target/test-classes), then makes R and
# the resource APK with Debian's aapt, and tells Robolectric where that APK is.
set -euo pipefail
t=target x=target/aar r=target/generated-sources/r
rm -rf $x $r; mkdir -p $x $r $t/classes $t/test-classes/com/android/tools
res=() pkgs=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for f in $t/lib/$scope/*; do
    n=$(basename "$f")
    if [[ $n != *.aar ]]; then unzip -qo "$f" -d $out; continue; fi
    d=$x/$n; unzip -qo "$f" -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    [ $scope = main ] || continue
    [ -d $d/res ] && res+=(-S $d/res)
    [ -s $d/R.txt ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)")
  done
done
# aapt 1 knows neither <id name="x"/> nor android:lStar (API 31).
grep -rlE '<id name=|android:lStar' $x/*/res | xargs -r sed -i -E 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g; s/android:lStar="[^"]*"//g; s/<attr name="android:lStar"[^>]*\/>//g'
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  --min-sdk-version 24 -J $r -F $t/app.apk
sed -i -E 's/^( *public static (final )?int ColorStateListItem_lStar *= *([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar = \3;/' $r/androidx/core/R.java
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.fenladex.app\n' \
  "$PWD/$t/app.apk" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
