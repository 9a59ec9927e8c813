/*
 * Stand-in for java.security.acl.Group, which Java 14 removed from java.base. The container's JAAS
 * login (its GroupPrincipal implements this interface) needs it; bin/spfab patches it into
 * java.base. Not spfab code: outside code that can't be had on Java 17.
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal {

	boolean addMember(Principal user);

	boolean removeMember(Principal user);

	boolean isMember(Principal member);

	Enumeration<? extends Principal> members();
}
