// Stand-in dell'SDK pubblicitario PrineRel scritto per questa build: non è l'SDK reale.
package prinerel.sdk;

/**
 * Descrive il layout di un annuncio nativo: il layout e gli id delle parti che il segnaposto usa
 * (titolo, azione, attribuzione); gli altri id e gli angoli arrotondati sono accettati e ignorati.
 */
public class PrineRelViewBinder
{
    final int idLayout;
    final int idTitolo;
    final int idAzione;
    final int idAttribuzione;

    private PrineRelViewBinder(Builder builder)
    {
        idLayout = builder.idLayout;
        idTitolo = builder.idTitolo;
        idAzione = builder.idAzione;
        idAttribuzione = builder.idAttribuzione;
    }

    public static class Builder
    {
        private final int idLayout;
        private int idTitolo;
        private int idAzione;
        private int idAttribuzione;

        public Builder(int layoutId)
        {
            idLayout = layoutId;
        }

        public Builder iconImageId(int id)
        {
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
            return this;
        }

        public Builder attributionId(int id)
        {
            idAttribuzione = id;
            return this;
        }

        public Builder mainImageId(int id)
        {
            return this;
        }

        public Builder backImageId(int id)
        {
            return this;
        }

        public Builder privacyIconId(int id)
        {
            return this;
        }

        public Builder isRoundedMode(boolean arrotondato)
        {
            return this;
        }

        public PrineRelViewBinder build()
        {
            return new PrineRelViewBinder(this);
        }
    }
}
