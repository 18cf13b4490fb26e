// Stand-in for the host platform (see README.md, "The stand-in host").
package com.cloudstore.eccom.constant;

/**
 * Stand-in for the host platform's boolean attribute of table settings.
 */
public enum WeaBoolAttr {
    TRUE, FALSE
}
