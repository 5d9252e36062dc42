package net.sysaza.dataaccess.logicblocks;

import java.util.Collection;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * A system library call the host runs for a method type. Implementations are registered in
 * META-INF/services.
 */
public interface SystemLibraryMethod {

	/** The system library calls. */
	enum MethodType {
		JOB_COMPOSER_FORM_INIT_SET_DEFAULTS,
		JOB_COMPOSER_VALIDATE_JOB_COMPOSITION,
		JOB_COMPOSER_RUN_NOW
	}

	/** The method types this implementation handles. */
	Collection<MethodType> getTypes();

	/** Runs the call of the given type on the input document and returns the result document. */
	Document execute(MethodType type, NwContext nwContext, Document inDoc) throws NwException;
}
