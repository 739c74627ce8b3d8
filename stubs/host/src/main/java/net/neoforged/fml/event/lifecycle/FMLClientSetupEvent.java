// Stand-in for FML's FMLClientSetupEvent: mod bus event the client start posts once every mod is constructed
// and registered, for client-only setup.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
}
