/*
 * Fills product settings on a ConfigStore according to its editionLevel. Below 1 sets a default
 * key, a host allow list and the product name; level 1 sets a different default key and the name;
 * higher levels keep the existing key.
 */
package quarivia;

public class ConfigInitializer {
  ConfigStore engine = null;
  private static boolean initialized = false;
  /**
   * Leaves engine null, so init fails here until an engine is supplied; use the ConfigStore
   * constructor.
   */
  public ConfigInitializer() {
  }

 /**
   * Sets up the product settings.
   */
  public void init() {
    setProductStrings();
  }

  public ConfigInitializer(ConfigStore engine) {
    this.engine = engine;
  }

 /**
   * Set up various product strings depending on the edition level.
   */
  public void setProductStrings() {
    if( engine.editionLevel < 1 ) {
      engine.defaultKey = "w9an1klpegh74azno5dwbgt";
    } else if( engine.editionLevel < 2 ) {
      engine.defaultKey = "h2b1a9hnqx7gj3ppkqn6j";
    }
    if( engine.editionLevel < 1 ) {
      engine.hostAllowList = "encrypted__3__BQIVXF5SHh1fGQw=";
      engine.productName = "Sample Softphone";
    } else {
      engine.productName = "Sample Softphone";
    }
  }


}
