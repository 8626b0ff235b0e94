/*
 * Groups the saved journey queries and the regions so they can be handed to the search screen as a
 * single object.
 */
package se.obvonia.android.mobitime.journey.Models;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.mobitime.changeregion.Models.Region;

public class SearchFragmentDataModel
{
  public List<JourneyQuery> queries;
  public List<Region> regions;

  public SearchFragmentDataModel()
  {
    queries = new ArrayList<JourneyQuery>();
    regions = new ArrayList<Region>();
  }

  /**
   * Keeps the given lists as they are, so they may be null or shared with the caller, unlike the
   * no-argument constructor, which creates empty lists.
   */
  public SearchFragmentDataModel(List<Region> regions,
      List<JourneyQuery> journeyQueries)
  {
    this.regions = regions;
    this.queries = journeyQueries;
  }

}
