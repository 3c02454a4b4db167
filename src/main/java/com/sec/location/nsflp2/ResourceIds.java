/*
 * Non-instantiable holders for resource id groups; each nested class has only a private
 * constructor and no members.
 */
package com.sec.location.nsflp2;

public final class ResourceIds {
    private ResourceIds() {
    }

    public static final class array {
        private array() {
        }
    }

    public static final class drawable {
        private drawable() {
        }
    }

    public static final class string {
        private string() {
        }
    }

    public static final class xml {
        private xml() {
        }
    }
}
