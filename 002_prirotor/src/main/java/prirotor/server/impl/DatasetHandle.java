/*
 * Plain holder for one cached dynamic dataset: its name, data source, two factors and class
 * objects.
 */
package prirotor.server.impl;

import prirotor.ClassObject;
import prirotor.server.vectormodule.dynamic.DynamicDataSource;

final class DatasetHandle {
    String name;
    DynamicDataSource dataSource;
    double factor0;
    double factor1;
    ClassObject[] classObjects;
    ClassObject infoClassObject;
}
