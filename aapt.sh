#!/bin/bash
# Build step, run in target/: unpacks the support library's AARs, puts their classes beside the app's
# (or the tests') classes, and makes R and the resource package from the app's and the AARs' resources.
set -e
res=(-S ../src/main/res)
packages=

# Unpack each AAR; its classes go to classes or test-classes, as its folder's name says
for aar in classes-aar/*.aar test-classes-aar/*.aar
do
    unzip -qo "$aar" -d "${aar%.aar}"
    unzip -qo "${aar%.aar}/classes.jar" -d "${aar%-aar/*}" -x 'META-INF/*'
done

# Gather the app's AARs' resources and the packages of their R classes
for dir in classes-aar/*/
do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done

# Make R and the resource package
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
    --extra-packages "${packages#:}"
