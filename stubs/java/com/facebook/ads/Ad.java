// Stand-in dell'SDK Facebook Audience Network scritto per questa build: non è l'SDK reale.
package com.facebook.ads;

/**
 * Un annuncio, come lo ricevono gli ascoltatori.
 */
public interface Ad
{
}
