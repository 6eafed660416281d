/*
 * Entry activity that notification taps start by name; it inherits all behaviour from GalneLin
 * unchanged.
 */
package jp.obririx.pesm;

import com.GalneLin.GalneLin;

public class Main extends GalneLin
{
    //注意:このクラスはすべてマニフェストファイルにエントリーする必要があります
}
