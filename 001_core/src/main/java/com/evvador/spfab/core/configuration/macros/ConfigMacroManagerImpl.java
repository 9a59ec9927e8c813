package com.evvador.spfab.core.configuration.macros;

import com.evvador.spfab.core.configuration.SFConfigDirectivesManager;
import com.evvador.spfab.core.services.configuration.SFConfigurationMacroManager;
import com.evvador.spfab.core.services.configuration.extensions.SFConfigurationMacro;
import com.evvador.spfab.core.utils.ExtensionListenerUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class ConfigMacroManagerImpl implements SFConfigurationMacroManager {

	
	private final ConcurrentHashMap<String,SFConfigurationMacro> macros = new ConcurrentHashMap<String,SFConfigurationMacro> ();
	
	
	public void addMacro (SFConfigurationMacro macro) {
		String name = macro.getName();
		ExtensionListenerUtils.checkNull(macro, name, "name");
		ExtensionListenerUtils.addExtension(macros, name.toLowerCase(), macro);

	}
	
	/**
	 * <p>
	 *  Retrieves a macro object with the supplied identifier.
	 *  If the macro is specified in the SFConfigDirectivesManager,
	 *  the method waits for 30 cycles of 5 seconds each for the corresponding
	 *  macro object to be present.
	 *  When the timeout elapses, a runtimeException is thrown.
	 *  </p>
	 * @param name the identifier of the macro to be retrieved
	 * @throws RuntimeException when the timeout elapses
	 * @return the macro object
	 */
	@Override
	public SFConfigurationMacro getMacro (String name) {
		name = name.toLowerCase();
		if (SFConfigDirectivesManager.getMacroIds().contains(name)) {
			
			int c = 0;
			while (c < 30) {
				SFConfigurationMacro res = macros.get(name);
				if (res != null) {
					return res;
				}
				c++;
				try {
					TimeUnit.SECONDS.sleep(5);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();					
				}
				
			}
		}
		throw new RuntimeException("Timeout expired waiting for macro: " + name);
	}
	
	@Override
	public Collection<SFConfigurationMacro> getMacros() {
		Set<SFConfigurationMacro> res = new HashSet<SFConfigurationMacro>();
		for(String id : SFConfigDirectivesManager.getMacroIds ()) {
			res.add(getMacro(id));
		}
		return res;
	}
	
	
	
	
	public void removeMacro (SFConfigurationMacro macro) {

		ExtensionListenerUtils.removeExtension(macros, macro);
	}	

}
