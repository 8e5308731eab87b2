/*
 * Package-private abstract base that joins the logger interface with Serializable.
 */
package lib.logging.helpers;

import g.c.b_2;

import java.io.Serializable;

abstract class SerializableLogger implements b_2, Serializable {

}
