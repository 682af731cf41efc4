// Stands in for Paho mqttv3 MemoryPersistence (minified).
package b.b.a.a.a.c;

import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class a_2 extends MemoryPersistence { }
