// Stand-in dell'SDK pubblicitario PrineRel scritto per questa build: non è l'SDK reale.
package prinerel.sdk;

/**
 * Descrive il layout di un annuncio nativo: il layout e gli id delle sue parti.
 */
public class PrineRelViewBinder
{
    final int idLayout;
    final int idIcona;
    final int idTitolo;
    final int idAzione;
    final int idTesto;
    final int idAttribuzione;
    final int idImmagine;
    final int idSfondo;
    final int idIconaPrivacy;
    final boolean angoliArrotondati;

    private PrineRelViewBinder(Builder builder)
    {
        idLayout = builder.idLayout;
        idIcona = builder.idIcona;
        idTitolo = builder.idTitolo;
        idAzione = builder.idAzione;
        idTesto = builder.idTesto;
        idAttribuzione = builder.idAttribuzione;
        idImmagine = builder.idImmagine;
        idSfondo = builder.idSfondo;
        idIconaPrivacy = builder.idIconaPrivacy;
        angoliArrotondati = builder.angoliArrotondati;
    }

    public static class Builder
    {
        private final int idLayout;
        private int idIcona;
        private int idTitolo;
        private int idAzione;
        private int idTesto;
        private int idAttribuzione;
        private int idImmagine;
        private int idSfondo;
        private int idIconaPrivacy;
        private boolean angoliArrotondati;

        public Builder(int layoutId)
        {
            idLayout = layoutId;
        }

        public Builder iconImageId(int id)
        {
            idIcona = id;
            return this;
        }

        public Builder titleId(int id)
        {
            idTitolo = id;
            return this;
        }

        public Builder callToActionId(int id)
        {
            idAzione = id;
            return this;
        }

        public Builder textId(int id)
        {
            idTesto = id;
            return this;
        }

        public Builder attributionId(int id)
        {
            idAttribuzione = id;
            return this;
        }

        public Builder mainImageId(int id)
        {
            idImmagine = id;
            return this;
        }

        public Builder backImageId(int id)
        {
            idSfondo = id;
            return this;
        }

        public Builder privacyIconId(int id)
        {
            idIconaPrivacy = id;
            return this;
        }

        public Builder isRoundedMode(boolean arrotondato)
        {
            angoliArrotondati = arrotondato;
            return this;
        }

        public PrineRelViewBinder build()
        {
            return new PrineRelViewBinder(this);
        }
    }
}
