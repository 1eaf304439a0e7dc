#!/bin/sh
# Run by exec-maven-plugin (generate-sources) after maven-dependency-plugin copied every AAR to target/aar.
set -e
cd "$(dirname "$0")"
T=target RES= PKGS=ru.telrolio.mod_registers:ru.telrolio.jkh_lib:ru.telrolio.mod_login:ru.telrolio.mod_menu
for aar in $T/aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  # the AAR's code goes on the compile and test class path
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes; done
  if [ -d "$d/res" ]; then
    # aapt1 rejects three AAPT2-only forms: <id name=..>, a format on an android: attr, an @id/ used before its @+id/
    find "$d/res" -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g; s/="@id\//="@+id\//g' {} +
    RES="$RES -S $d/res"
  fi
  # an R class for every AAR package that has resources of its own or of its dependencies
  [ -s "$d/R.txt" ] && PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
rm -rf $T/r && mkdir -p $T/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $RES --extra-packages $PKGS -J $T/r -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/r -name R.java)
