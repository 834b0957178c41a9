#!/usr/bin/env bash
# Merges the AndroidX classes into target/androidx.jar.
set -e
d=target/androidx
for a in {core:core:1.13.1,activity:activity:1.9.3,fragment:fragment:1.8.5,savedstate:savedstate:1.2.1,\
arch.core:core-runtime:2.2.0,test:monitor:1.8.0,lifecycle:lifecycle-{runtime:2.6.2,viewmodel:2.6.1,\
viewmodel-savedstate:2.6.1,livedata-core:2.6.1}}:aar annotation:annotation-jvm:1.8.1 \
  lifecycle:lifecycle-common:2.6.2 collection:collection:1.1.0 arch.core:core-common:2.2.0; do
  mvn -q dependency:copy -Dartifact=androidx.$a -DoutputDirectory=$d
done
for f in $d/*.aar; do unzip -p $f classes.jar > $f.jar; done
for f in $d/*.jar; do unzip -qo $f -x 'META-INF/*' -d $d/classes; done
jar cf target/androidx.jar -C $d/classes .
